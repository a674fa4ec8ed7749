/*
 * Makes WebP decoding use a pure-Java ImageIO reader. install() removes the native desktop WebP
 * reader and writer providers from the default registry, registers the reader named by WEBP_SPI,
 * and checks that ImageIO then picks a reader from that package. A missing or incompatible reader
 * class surfaces as an IOException.
 */
package org.ixnedex.port;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.IIOServiceProvider;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;

/** Replaces desktop native WebP ImageIO plugins with the portable TwelveMonkeys reader. */
public final class ImageIoCompatibility {
    private static final String WEBP_SPI =
            "com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi";

    private ImageIoCompatibility() {}

    public static void install() throws IOException {
        try {
            IIORegistry registry = IIORegistry.getDefaultInstance();
            removeDesktopWebP(registry, ImageReaderSpi.class);
            removeDesktopWebP(registry, ImageWriterSpi.class);
            registry.registerServiceProvider((ImageReaderSpi) Class.forName(WEBP_SPI)
                    .getDeclaredConstructor().newInstance(), ImageReaderSpi.class);
            // Only the first reader ImageIO offers is checked, since that is the one a plain read
            // would use.
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("WebP");
            if (!readers.hasNext()) throw new IOException("No portable WebP ImageIO reader registered");
            ImageReader reader = readers.next();
            try {
                String id = reader.getClass().getName();
                if (!id.startsWith("com.twelvemonkeys.imageio.plugins.webp."))
                    throw new IOException("Unexpected WebP reader: " + id);
                System.err.println("[port] WebP decoder=" + id + " (pure Java; no desktop native library)");
            } finally {
                // The reader is disposed even when the package check throws.
                reader.dispose();
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IOException("Portable WebP decoder is missing or incompatible", e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends IIOServiceProvider> void removeDesktopWebP(
            IIORegistry registry, Class<T> category) {
        // Matches are gathered first and deregistered after the loop, so the registry is not
        // changed under its own iterator.
        List<IIOServiceProvider> stale = new ArrayList<IIOServiceProvider>();
        Iterator<T> providers = registry.getServiceProviders(category, true);
        while (providers.hasNext()) {
            IIOServiceProvider provider = providers.next();
            // Removal covers every provider in the given category whose class lies under the
            // native package prefix.
            if (provider.getClass().getName().startsWith("com.luciad.imageio.webp."))
                stale.add(provider);
        }
        for (IIOServiceProvider provider : stale)
            registry.deregisterServiceProvider((T) provider, category);
    }
}
