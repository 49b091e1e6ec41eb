/*
 * Builds an advertisement from a newline-separated text block and compares advertisements by URL.
 * `from` reads nine lines in a fixed order: title, url, "|"-separated image list, time, price,
 * discount, showTitle, action, skip.
 */
package huu.phong.karaokeonline.model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Advertise {
    public int id;
    public String title, url;
    public List<String> images;
    public int time;
    public long price, discount;
    public boolean showTitle;
    public String action;
    public int skip;

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o != null && o instanceof Advertise) {
            Advertise advertise = (Advertise) o;
            // Equality looks only at url, so two adverts with different titles but the same url
            // are equal.
            result = this.url.equals(advertise.url);
        } else {
            result = false;
        }
        return result;
    }

    public static Advertise from(String data) {
        Advertise advertise = new Advertise();
        // Lines may end in "\n" or "\r\n"; fewer than nine lines throws
        // ArrayIndexOutOfBoundsException, and a non-numeric number line throws
        // NumberFormatException.
        String[] values = data.split("\\r?\\n");
        advertise.title = values[0];
        advertise.url = values[1];
        // StringTokenizer skips empty tokens, so "a.png||b.png" yields two images, and an empty
        // line yields an empty list.
        StringTokenizer stringTokenizer = new StringTokenizer(values[2], "|");
        advertise.images = new ArrayList<>();
        while (stringTokenizer.hasMoreTokens()) {
            advertise.images.add(stringTokenizer.nextToken());
        }
        advertise.time = Integer.parseInt(values[3]);
        advertise.price = Long.parseLong(values[4]);
        advertise.discount = Long.parseLong(values[5]);
        // Boolean.parseBoolean gives true only for "true" in any letter case; anything else is
        // false.
        advertise.showTitle = Boolean.parseBoolean(values[6]);
        advertise.action = values[7];
        advertise.skip = Integer.parseInt(values[8]);
        return advertise;
    }
}
