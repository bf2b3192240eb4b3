/*
 * Stores one Serializable per file in the app's private files directory, named by the key, and
 * reads it back with Java serialization; every failure is printed and swallowed.
 */
package com.mellevia.yaodian.kaixindayaofang.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Keeps a Serializable object in the app's files under its key; null where none is kept. */
public class SaveObjectUtils {

    public static void saveObject(Context ctx, String key, Serializable object) {
        // The key becomes the file name, and a save replaces whatever that key held; a failed save
        // gives the caller no sign.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(ctx.getFilesDir(), key)))) {
            out.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object readObject(Context ctx, String key) {
        File file = new File(ctx.getFilesDir(), key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
