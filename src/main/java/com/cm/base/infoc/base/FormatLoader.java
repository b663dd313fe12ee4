/*
 * Loads the bundled asset kfmt.dat into a KeyedMap of FormatEntry objects, one per line. Each
 * entry is keyed by the text before the first colon and keeps the whole line. Empty lines and
 * lines without a colon are skipped with a warning. An IOException while opening or reading leaves
 * formats null, so users must check for null.
 */
package com.cm.base.infoc.base;

import android.content.Context;
import android.text.TextUtils;

import com.cm.base.infoc.model.FormatEntry;
import com.cm.base.infoc.util.KeyedMap;
import com.cm.base.infoc.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class FormatLoader {
    KeyedMap<String, FormatEntry> formats;

    public FormatLoader(Context context) {
        InputStream is = null;
        //加载kfmt.dat
        BufferedReader reader = null;
        try {
            is = context.getAssets().open("kfmt.dat");
            reader = new BufferedReader(new InputStreamReader(is));
            loadEntries(reader);
        } catch (IOException e) {
            formats = null;
        } finally {
            // Close failures are only logged; formats keeps whatever loadEntries built.
            try {
                if(reader != null) {
                    reader.close();
                }
                if(is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    private void loadEntries(BufferedReader reader) throws IOException {
        formats = new KeyedMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            if(!TextUtils.isEmpty(line) && line.contains(":")) {
                // For "abc:x:y" the key is "abc", cut at the first colon, while entry.line keeps
                // "abc:x:y".
                String name = line.substring(0, line.indexOf(":"));
                FormatEntry entry = new FormatEntry();
                entry.name = name;
                entry.line = line;
                formats.put(name, entry);
            } else {
                Logger.warn("kfmt.dat 文件可能被篡改，请检查");
            }
        }
    }
}
