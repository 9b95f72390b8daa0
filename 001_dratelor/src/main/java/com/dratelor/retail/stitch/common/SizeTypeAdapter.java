/*
 * Gson adapter that stores an android.util.Size as a single JSON string "WIDTHxHEIGHT" and parses
 * it back. A null Size is written as JSON null and read back as null.
 */
package com.dratelor.retail.stitch.common;

import android.util.Size;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class SizeTypeAdapter extends TypeAdapter<Size> {

    @Override
    public void write(JsonWriter out, Size size) throws IOException {
        if (size == null) {
            out.nullValue();
        } else {
            // Serialize Size as a "WIDTHxHEIGHT" string
            out.value(size.getWidth() + "x" + size.getHeight());
        }
    }

    @Override
    public Size read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        } else {
            String sizeString = in.nextString();
            // A blank or whitespace-only string is read as a 0x0 Size instead of failing.
            if (sizeString == null || sizeString.trim().isEmpty()) return new Size(0, 0);

            try {
                // "1920x1080" splits into two parts. "1920", "1x2x3" or an uppercase "1920X1080"
                // give a length other than 2 and are rejected. Surrounding spaces, as in " 640 x
                // 480 ", are trimmed before parsing.
                String[] dimensions = sizeString.split("x");
                if (dimensions.length != 2) {
                    throw new IOException("Invalid Size format: " + sizeString);
                }
                int width = Integer.parseInt(dimensions[0].trim());
                int height = Integer.parseInt(dimensions[1].trim());
                return new Size(width, height);
            } catch (Exception e) {
                throw new IOException("Failed to parse Size: " + sizeString, e);
            }
        }
    }
}
