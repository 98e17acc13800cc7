/*
 * Saves and restores PageFragment's omfParser field through Icepick under the key "omfParser",
 * using a helper built with this class's name as prefix; save calls the superclass first.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.parser.OmfParser;

// Icepick injector for PageFragment
public class PageFragment$$Icepick<T extends PageFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("jp.velvaro.mdbooks.viewer.omf.PageFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means no saved state, so omfParser and the superclass fields are left as they
    // are.
    if (state == null) return;
    target.omfParser = (OmfParser) H.a(state, "omfParser");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.a(state, "omfParser", target.omfParser);
  }
}
