package com.ElnoBex.djmundur.alonalon;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a section with its current track, repeat mode and play order. Its id is the
 * section's path, e.g. "Audio543868/playlist_985371_417767_543868", and its folder the part before
 * the first '/', under which its asset tracks live in assets/.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the listener asked for the next track; AUTOMATIC: the current track has ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The track type of a podcast feed, whose items the manager's PlaylistBuilder adds as tracks. */
    private static final String PODCAST = "podcast";

    public String id;
    public String name;
    public String folder;
    /** The activity that owns the playlist; the playback notification opens it. */
    public String ownerClassName;
    public PlaylistOrder shuffleMode = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // The carried attributes: a podcast feed's channel fields, kept across expansions and saves.
    public String metadata, extras, tags, settings, description, author, artwork, category, title,
            flags, root, tracks, version, genre, language, mode;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The play order under SHUFFLE: a permutation of the track indices. */
    private int[] order;

    private Playlist(String id) {
        this.id = id;
        int slash = (id != null) ? id.indexOf('/') : -1;
        folder = (slash > 0) ? id.substring(0, slash) : null;
    }

    /** The track of one entry of the track arrays; type is one of their words, e.g. "asset". */
    private static AudioItem track(String file, String title, String description, String type) {
        return new AudioItem(file, title, description, AudioItem.TrackType.valueOf(type.toUpperCase(Locale.US)));
    }

    public int size() {
        return items.size();
    }

    /** The track at index, or null for an index outside the playlist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of the first track that is the same as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        if (isValidIndex(currentIndex)) {
            Collections.swap(indices, 0, indices.indexOf(currentIndex));
        }
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    public boolean hasSameShuffle(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Takes other's play order; false when it has none for as many tracks as this one. */
    public boolean copyShuffleOrderFrom(Playlist other) {
        if (other == null || other.order == null || other.order.length != items.size()) {
            return false;
        }
        order = other.order.clone();
        return true;
    }

    /** The track indices in the order they play. */
    private int[] playOrder() {
        if (shuffleMode != PlaylistOrder.SHUFFLE) {
            int[] sequence = new int[items.size()];
            for (int i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }
            return sequence;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. When the current track ends (AUTOMATIC) under
     * ONE_TRACK it stays current. After the last track the playlist starts over unless repeat is
     * OFF: then it stays on the last track and returns false, the end of the playlist.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position == playOrder.length) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track it goes to the last unless
     * repeat is OFF, which stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.OFF || currentIndex == -1) ? 0 : playOrder.length - 1;
        }
        currentIndex = playOrder[position];
    }

    /** Same id: the same section's playlist, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Same id and the same tracks in the same order. */
    public boolean matches(Object o) {
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o)) {
            return false;
        }
        List<AudioItem> otherItems = ((Playlist) o).items;
        if (otherItems.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areEqual(items.get(i), otherItems.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before matches; nothing needs setting up, as matches compares the tracks directly. */
    public static void prepare() {
    }

    /** True when the section's tracks include a podcast feed, which the manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PODCAST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The activity side: builds a playlist at once from the section's resource arrays, leaving the
     * podcast feeds to the manager's PlaylistBuilder.
     */
    public static class PlaylistExpander {

        public String path;
        public ExpandMode expandMode;
        public PlaylistOrder shuffleMode = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander addTracks(Context context, int files, int titles, int descs, int types) {
            Resources resources = context.getResources();
            String[] fileNames = resources.getStringArray(files);
            String[] trackTitles = resources.getStringArray(titles);
            String[] descriptions = resources.getStringArray(descs);
            String[] trackTypes = resources.getStringArray(types);
            for (int i = 0; i < fileNames.length; i++) {
                if (!PODCAST.equals(trackTypes[i])) {
                    items.add(track(fileNames[i], trackTitles[i], descriptions[i], trackTypes[i]));
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(path);
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * The manager side: builds a playlist from the four track arrays on the manager's worker
     * thread, reading each podcast feed over HTTP; each RSS item with an enclosure becomes a REMOTE
     * track and the channel's fields fill the carried attributes. cancel() may come from another
     * thread.
     */
    public static class PlaylistBuilder {

        public String metadata, extras, tags, settings, description, author, artwork, category, title,
                folder, flags, root, tracks, version, genre, language, mode;
        private final String id;
        private final String name;
        private String[] files, titles, descs, types;
        private volatile boolean started, finished, cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descs = descs;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops the build at the next entry or feed element; build then returns null. */
        public void cancel() {
            cancelled = true;
        }

        /** The playlist, or null when a feed could not be read or the build was cancelled. */
        public Playlist build() {
            started = true;
            Playlist playlist = new Playlist(id);
            playlist.name = name;
            if (folder != null) {
                playlist.folder = folder;
            }
            // The folder names the section, whose activity owns the playlist.
            playlist.ownerClassName = Playlist.class.getPackage().getName() + "." + playlist.folder;
            playlist.metadata = metadata;
            playlist.extras = extras;
            playlist.tags = tags;
            playlist.settings = settings;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.title = title;
            playlist.flags = flags;
            playlist.root = root;
            playlist.tracks = tracks;
            playlist.version = version;
            playlist.genre = genre;
            playlist.language = language;
            playlist.mode = mode;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (PODCAST.equals(types[i])) {
                        readFeed(files[i], playlist);
                    } else {
                        playlist.items.add(track(files[i], titles[i], descs[i], types[i]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                playlist = null;
            } finally {
                finished = true;
            }
            return cancelled ? null : playlist;
        }

        private void readFeed(String url, Playlist playlist) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = feed.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                boolean inItem = false, inImage = false;
                String itemUri = null, itemTitle = null, itemDescription = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (itemUri != null) {
                            playlist.items.add(new AudioItem(itemUri, itemTitle, itemDescription, AudioItem.TrackType.REMOTE));
                        }
                    } else if (event == XmlPullParser.END_TAG && "image".equals(tag)) {
                        inImage = false;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        inItem = true;
                        itemUri = itemTitle = itemDescription = null;
                    } else if (inItem) {
                        if ("title".equals(tag)) {
                            itemTitle = parser.nextText();
                        } else if ("description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            itemUri = parser.getAttributeValue(null, "url");
                        }
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if (inImage) {
                        if ("url".equals(tag)) {
                            playlist.artwork = parser.nextText();
                        }
                    } else if ("title".equals(tag)) {
                        playlist.title = parser.nextText();
                    } else if ("description".equals(tag)) {
                        playlist.description = parser.nextText();
                    } else if ("author".equals(tag)) {
                        playlist.author = parser.nextText();
                    } else if ("category".equals(tag) && parser.getNamespace().isEmpty()) {
                        // RSS's own category: iTunes' has its text in an attribute.
                        playlist.category = parser.nextText();
                    } else if ("language".equals(tag)) {
                        playlist.language = parser.nextText();
                    }
                }
            } finally {
                feed.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in a private file, with the time of saving, and loads it back.
     * Setting state to CANCELLED from another thread marks the work cancelled.
     */
    public static class PlaylistStore {

        public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /** The loaded playlist, or the one given to save. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private void finish(StoreState end) {
            if (state != StoreState.CANCELLED) {
                state = end;
            }
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
        public void load(Context context, String fileName) throws IOException {
            state = StoreState.LOADING;
            try (InputStream in = context.openFileInput(fileName)) {
                JSONObject json = new JSONObject(TextStreams.read(in));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(StoreState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(StoreState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(StoreState.FAILED);
                throw e;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = StoreState.SAVING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
                finish(StoreState.DONE);
            } catch (JSONException e) {
                finish(StoreState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(StoreState.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("metadata", p.metadata);
            json.put("extras", p.extras);
            json.put("tags", p.tags);
            json.put("settings", p.settings);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("artwork", p.artwork);
            json.put("category", p.category);
            json.put("title", p.title);
            json.put("flags", p.flags);
            json.put("root", p.root);
            json.put("tracks", p.tracks);
            json.put("version", p.version);
            json.put("genre", p.genre);
            json.put("language", p.language);
            json.put("mode", p.mode);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.type.name());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist(json.getString("id"));
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.shuffleMode = PlaylistOrder.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.metadata = json.optString("metadata", null);
            p.extras = json.optString("extras", null);
            p.tags = json.optString("tags", null);
            p.settings = json.optString("settings", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.artwork = json.optString("artwork", null);
            p.category = json.optString("category", null);
            p.title = json.optString("title", null);
            p.flags = json.optString("flags", null);
            p.root = json.optString("root", null);
            p.tracks = json.optString("tracks", null);
            p.version = json.optString("version", null);
            p.genre = json.optString("genre", null);
            p.language = json.optString("language", null);
            p.mode = json.optString("mode", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                p.items.add(item);
            }
            return p;
        }
    }
}
