package com.melsalor.verogram;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serialized objects kept as files in the app's private files folder.
 */
final class FSUtils {

    private static File file(String fileName) {
        return new File(AppContext.context().getFilesDir(), fileName);
    }

    static boolean fileExist(String fileName) {
        return file(fileName).exists();
    }

    static void removeFileFromFS(String fileName) {
        file(fileName).delete();
    }

    static void writeSerialiezableObjToFS(Serializable obj, String fileName) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(fileName)))) {
            out.writeObject(obj);
        } catch (Exception e) {
            Log.e("FSUtils", "Could not write " + fileName, e);
        }
    }

    static Object readSerializeableObjFromFS(String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(fileName)))) {
            return in.readObject();
        } catch (Exception e) {
            Log.e("FSUtils", "Could not read " + fileName, e);
            return null;
        }
    }
}
