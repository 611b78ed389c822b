/*
 * Creates one image per descriptor on first request and hands back the same image afterwards,
 * until dispose() frees them all.
 */
package com.welbenex.ecd.internal.debug.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Cache of the images made from image descriptors; the images live until dispose().
 */
public class ImageDescriptorRegistry {

  private final Map<ImageDescriptor, Image> fRegistry = new HashMap<ImageDescriptor, Image>();

  public Image get(ImageDescriptor descriptor) {
    if (descriptor == null) {
      // A null descriptor is served as the missing-image picture, so callers always get an image.
      descriptor = ImageDescriptor.getMissingImageDescriptor();
    }
    Image result = fRegistry.get(descriptor);
    if (result == null) {
      // Passing true returns a default image when creation fails, instead of null.
      result = descriptor.createImage(true, Display.getCurrent());
      fRegistry.put(descriptor, result);
    }
    return result;
  }

  public void dispose() {
    for (Image image : fRegistry.values()) {
      image.dispose();
    }
    // Clearing the map means a later get() creates new images instead of returning disposed ones.
    fRegistry.clear();
  }
}
