// Stand-in for Icepick's runtime (not served): the type of custom state converters.
package icepick;

/**
 * Empty here; Icepick's Bundler declares put and get.
 */
public interface Bundler<T> {
}
