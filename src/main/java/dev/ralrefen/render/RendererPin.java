/*
 * Matches the one literal case-sensitively; null or any other build string yields false.
 */
package dev.ralrefen.render;

/// Accepts only the exact upstream build version.
final class RendererPin {
    private RendererPin() { }

    static boolean accepts(final String version) {
        return "1.10.5+mc1.21.11".equals(version);
    }
}
