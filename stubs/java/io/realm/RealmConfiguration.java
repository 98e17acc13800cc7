// Stand-in for Realm's RealmConfiguration: which file a Realm keeps its tables in.
package io.realm;

import android.content.Context;

import io.realm.internal.RealmProxyMediator;

import java.io.File;

public class RealmConfiguration {

    private final String path;
    private final RealmProxyMediator schemaMediator;

    private RealmConfiguration(String path, RealmProxyMediator schemaMediator) {
        this.path = path;
        this.schemaMediator = schemaMediator;
    }

    public String getPath() {
        return path;
    }

    RealmProxyMediator getSchemaMediator() {
        return schemaMediator;
    }

    public static class Builder {

        private final File folder;

        /** The file is "default.realm" in the app's files folder. */
        public Builder(Context context) {
            folder = context.getFilesDir();
        }

        /** The mediator of the app's models is the one the proxies come with. */
        public RealmConfiguration build() {
            try {
                RealmProxyMediator mediator = (RealmProxyMediator) Class.forName("io.realm.DefaultRealmModuleMediator")
                        .getDeclaredConstructor().newInstance();
                return new RealmConfiguration(new File(folder, Realm.DEFAULT_REALM_NAME).getAbsolutePath(), mediator);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create io.realm.DefaultRealmModuleMediator", e);
            }
        }
    }
}
