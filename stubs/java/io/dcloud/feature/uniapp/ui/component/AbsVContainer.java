/* Stand-in for the uni-app runtime's parent container; the components only hand it on. */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
