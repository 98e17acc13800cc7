package jp.velvaro.mdbooks.viewer.omf.subscaleview.decoder;

/**
 * The served ImageRegionDecoder, under this package's name.
 */
public interface ImageRegionDecoder extends com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder {
}
