/*
 * Classifies files by case-insensitive path extension into playable audio and .m3u playlists;
 * FolderEntry uses both checks to choose which files to list.
 */
package callenia.music.mini.browse;

import android.os.Build;

import java.io.File;

import callenia.core.StringUtils;

public class FileTypes {
    public static boolean isAudioFile(File file) {
        String path = file.getPath();
        return StringUtils.endsWithIgnoreCase(path, ".mp3") ||
               StringUtils.endsWithIgnoreCase(path, ".ogg") ||
               StringUtils.endsWithIgnoreCase(path, ".m4a") ||
               StringUtils.endsWithIgnoreCase(path, ".mp4") ||
               StringUtils.endsWithIgnoreCase(path, ".3gp") ||
               (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && StringUtils.endsWithIgnoreCase(path, ".aac")) ||
               (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && StringUtils.endsWithIgnoreCase(path, ".flac"));
    }

    public static boolean isPlaylistFile(File file) {
        return StringUtils.endsWithIgnoreCase(file.getPath(), ".m3u");
    }
}
