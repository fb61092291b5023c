/*
 * Provides one random id per installation, cached in memory after the first lookup. The id is
 * persisted, PageKeys-encoded, in default shared preferences, an app-internal file and an external
 * file. A lookup tries those stores in that order and uses the first that decodes to a value,
 * copying it into preferences or into files that don't exist yet. Only when none yields an id is a
 * new UUID generated.
 */
package com.melmetro.android.game.yopuzzle.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melmetro.android.game.yopuzzle.PageKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

    /**
     * Synchronized so that concurrent first calls don't each read or generate an id. Later calls
     * return the cached value without touching storage.
     */
    public synchronized static String get(Context context) {
        if (installationId != null) {
            return installationId;
        }

        // Has a stored id?
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        installationId = readFromPreferences(settings);
        if (installationId != null) {
            // Preferences win. Each file is written only if it doesn't already exist, so a file
            // holding another id is left as it is.
            writeInternalFile(context, installationId);
            writeExternalFile(installationId);

            return installationId;
        }

        installationId = readFromInternalFile(context);
        if (installationId != null) {
            writePreferences(settings, installationId);

            return installationId;
        }

        installationId = readFromExternalFile();
        if (installationId != null) {
            writePreferences(settings, installationId);

            return installationId;
        }

        // Reached only when no store yielded an id. Files that exist but gave nothing are removed,
        // because the file writers skip existing files.
        deleteFiles(context);

        // Generate a new id.
        installationId = UUID.randomUUID().toString();

        // The new id goes to preferences only. The files get it on the first call of a later
        // process, when the preferences branch writes them.
        writePreferences(settings, installationId);

        return installationId;
    }

    private static void deleteFiles(Context context) {
        File a = internalFile(context);
        a.delete();

        File b = externalFile();
        b.delete();
    }

    /**
     * Cached id for the process; once set, it is never cleared.
     */
    private static String installationId;

    private static String readFromPreferences(SharedPreferences settings) {
        String encoded = settings.getString(".installation", null);
        if (encoded == null) {
            return null;
        }

        return PageKeys.decode(encoded);
    }

    private static String readFromInternalFile(Context context) {
        return readFile(internalFile(context));
    }

    private static String readFromExternalFile() {
        return readFile(externalFile());

    }

    private static String readFile(File installation) {
        String encoded = readText(installation);
        if (encoded == null) {
            return null;
        }

        return PageKeys.decode(encoded);
    }

    /*
     * Save the encoded install id into preferences.
     */
    private static void writePreferences(SharedPreferences settings, String id) {
        String encoded = PageKeys.encode(id);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(".installation", encoded);
        // commit writes synchronously before returning.
        editor.commit();
    }

    /*
     * Save the encoded install id into the internal file, if it does not exist yet.
     */
    private static void writeInternalFile(Context context, String id) {
        String encoded = PageKeys.encode(id);

        File installation = internalFile(context);
        if (!installation.exists()) {
        	writeText(installation, encoded);
        }
    	
    }

    /*
     * Save the encoded install id into the external file, if it does not exist yet.
     */
    private static void writeExternalFile(String id) {
        String encoded = PageKeys.encode(id);

        File installation = externalFile();
        if (!installation.exists()) {
        	writeText(installation, encoded);
        }
    }

    private static File internalFile(Context context) {
        File installation = new File(context.getFilesDir(), ".installation");

        return installation;
    }

    private static File externalFile() {
        String base = FileUtils.externalPath("YoPuzzle2/", ".installation");
        File installation = new File(base);

        return installation;
    }

    private static String readText(File file) {
        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            // Reads the whole file into a buffer sized by its length. A missing or unreadable file
            // ends in the catch and gives null.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();

            String encoded = new String(bytes);

            return encoded;
        } catch (Exception e) {
        }

        return null;
    }
    
    /**
     * Returns false on any failure; the writers above ignore the result.
     */
    private static boolean writeText(File f, String encoded) {

		try {
			FileOutputStream fo = new FileOutputStream(f);
			fo.write(encoded.getBytes());
			fo.close();

            return true;
		} catch (Exception e) {
		}
    	
    	return false;
    }

}
