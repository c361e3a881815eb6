/* Stand-in for the uni-app runtime's component description; the components only hand it on. */
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
