// Stand-in for Realm's ImplicitTransaction: the tables of one Realm file, loaded from and saved to it.
package io.realm.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImplicitTransaction {

    private final String path;
    private Map<String, Table> tables;

    public ImplicitTransaction(String path) {
        this.path = path;
        tables = read();
    }

    /** getPath */
    public String f() {
        return path;
    }

    /** hasTable */
    public boolean a(String name) {
        return tables.containsKey(name);
    }

    /** getTable: an absent table is created empty. */
    public Table b(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(name);
            tables.put(name, table);
        }
        return table;
    }

    /** Writes the tables to the file. */
    public void commitAndContinueAsRead() {
        File file = new File(path);
        File temp = new File(path + ".tmp");
        // The tables are saved with Java serialization, so the file is not in Realm's own format,
        // and read throws IllegalStateException on a file that Realm wrote.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject(tables);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + path, e);
        }
        if (!temp.renameTo(file)) {
            throw new IllegalStateException("Could not write " + path);
        }
    }

    /** Drops the changes since the last commit: the tables are read from the file again. */
    public void rollbackAndContinueAsRead() {
        for (Table table : tables.values()) {
            table.rows.clear();
        }
        tables = read();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Table> read() {
        File file = new File(path);
        if (!file.exists()) {
            return new LinkedHashMap<String, Table>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Map<String, Table>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not read " + path, e);
        }
    }
}
