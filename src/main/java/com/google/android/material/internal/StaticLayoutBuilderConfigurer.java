package com.google.android.material.internal;

/**
 * Lets a caller adjust the StaticLayout that w_2 builds (w_2.k accepts one).
 */
public interface StaticLayoutBuilderConfigurer {
}
