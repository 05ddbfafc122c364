package com.evlelor.buluo;

/**
 * 中号小组件变体。与基础版共用 [CocWidgetProvider] 的数据与刷新链路，
 * 以独立类的形式让系统把它当作独立小组件列出。
 */
public final class CocWidgetProviderMedium extends CocWidgetProvider {
}
