/*
 * Declares an empty final class in this package, with no fields, methods or behavior.
 */
package app.galnezo.extension;

public final class DownloadToolsActivity$$ExternalSyntheticApiModelOutline0 {
}
