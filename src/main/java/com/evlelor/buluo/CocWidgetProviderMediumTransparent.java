package com.evlelor.buluo;

/** 「透明背景」变体。 */
public final class CocWidgetProviderMediumTransparent extends CocWidgetProvider {
}
