/**
 * Declares the flare.eventbus module, the modules it requires and its one exported package.
 */
module flare.eventbus {
    requires flare.commons;
    requires org.jetbrains.annotations;
    requires com.esotericsoftware.reflectasm;
    requires com.google.common;
    requires it.unimi.dsi.fastutil;

    exports flare.eventbus;
}
