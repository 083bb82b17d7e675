/**
 * Stand-in for the maker's flare-commons library: only the members that flare.eventbus calls.
 */
module flare.commons {
    requires transitive com.google.common;

    exports flare.commons;
}
