package com.ixvino.litecast.objects;

import java.util.Comparator;
import java.util.Date;

/**
 * A subscribed podcast, or one episode of a feed (then description and date are set).
 */
public class Podcast {
    public String source;
    public String name;
    public int disableFetch;
    // Bit 0 is Monday through bit 6 Sunday; a set bit means fetch on that day
    public int skipDays;
    public String description;
    public String date;

    /**
     * A new podcast is enabled and fetched every day.
     */
    public Podcast(String source, String name) {
        this(source, name, 0, 0x7F);
    }

    public Podcast(String source, String name, int disableFetch, int skipDays) {
        this.source = source;
        this.name = name;
        this.disableFetch = disableFetch;
        this.skipDays = skipDays;
    }

    public Podcast(String source, String name, String description, String date) {
        this(source, name);
        this.description = description;
        this.date = date;
    }

    /**
     * Orders episodes newest first by their RFC 822 pubDate; one without a date comes last.
     */
    public static Comparator<Podcast> getComparator() {
        return new Comparator<Podcast>() {
            @Override
            public int compare(Podcast lhs, Podcast rhs) {
                return Long.compare(time(rhs), time(lhs));
            }
        };
    }

    @SuppressWarnings("deprecation")
    private static long time(Podcast podcast) {
        return podcast.date.isEmpty() ? 0 : Date.parse(podcast.date);
    }
}
