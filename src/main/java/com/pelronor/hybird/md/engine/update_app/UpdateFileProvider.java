/*
 * Extends AndroidX FileProvider without overriding anything, so it keeps all FileProvider
 * behaviour under its own class name.
 */
package com.pelronor.hybird.md.engine.update_app;

import androidx.core.content.FileProvider;

public class UpdateFileProvider extends FileProvider {
}
