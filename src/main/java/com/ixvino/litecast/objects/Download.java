package com.ixvino.litecast.objects;

import java.util.Comparator;
import java.util.Objects;

/**
 * One episode to download or already downloaded. Two downloads are the same episode when their
 * links match.
 */
public class Download {
    public String source;
    public String name;
    public long date;
    public String title;
    public String link;

    public Download(String source, String name, long date, String title, String link) {
        this.source = source;
        this.name = name;
        this.date = date;
        this.title = title;
        this.link = link;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Download && Objects.equals(link, ((Download) o).link);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(link);
    }

    /**
     * Orders downloads newest date first.
     */
    public static Comparator<Download> getComparator() {
        return new Comparator<Download>() {
            @Override
            public int compare(Download lhs, Download rhs) {
                return Long.compare(rhs.date, lhs.date);
            }
        };
    }
}
