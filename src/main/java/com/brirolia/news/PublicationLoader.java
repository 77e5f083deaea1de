package com.brirolia.news;

import android.content.Context;

import com.lapema.premsacat.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the publication list shipped in res/raw/publications.txt: one publication per line, its
 * fields separated by tabs, "-" for an empty field and '#' for a comment line. The saved favorite
 * flag and use count of each publication are applied.
 */
public class PublicationLoader {

    public static ArrayList<Publication> load(Context context) {
        ArrayList<Publication> list = new ArrayList<Publication>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.publications), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\t");
                Publication p = new Publication(f[0], f[1], field(f[2]), f[3], field(f[4]),
                        field(f[5]), field(f[6]), "1".equals(f[7]), "1".equals(f[8]), field(f[9]));
                p.setFavorite(PublicationStore.isFavorite(context, p.getId()));
                p.setUseCount(PublicationStore.getUseCount(context, p.getId()));
                list.add(p);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    private static String field(String value) {
        return "-".equals(value) ? null : value;
    }
}
