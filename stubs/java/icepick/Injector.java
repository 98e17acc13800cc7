// Stand-in for Icepick's runtime (not served): the base of Target$$Icepick injectors.
package icepick;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

public class Injector {

    /**
     * Saves and restores the state fields of a T.
     */
    public static class Object<T> {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /**
     * Reads and writes state values under the injector's key prefix.
     */
    public static class Helper {
        private final String baseKey;

        /**
         * The bundlers map is ignored in this stub, so every value goes through getSerializable
         * and putSerializable; Icepick's Helper uses it for fields saved with a custom Bundler.
         */
        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
        }

        public java.lang.Object a(Bundle state, String key) {
            return state.getSerializable(baseKey + key);
        }

        public void a(Bundle state, String key, java.lang.Object value) {
            state.putSerializable(baseKey + key, (Serializable) value);
        }
    }
}
