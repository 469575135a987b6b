/*
 * Builds command-line argument arrays for FFmpeg-style media operations, and probes media files
 * for the numbers some of those arrays need. Most builders append decoded tokens, caller paths and
 * String.format results to an ArrayList in a fixed order and return it as a String array; nothing
 * here runs the arrays. Builders that reach appendDurationArgs, getVideoSize, getRotation,
 * getDurationMillis, getDuration or getAudioCodecName open the file through FFprobe,
 * MediaMetadataRetriever or MediaExtractor on the calling thread. Those builders can therefore
 * throw or fall back to default values while building. The static TAG is the only shared state and
 * serves as the log tag.
 */
package app.media.command;

import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.StreamInformation;
import app.util2.SignatureChecker;
import app.core.StringDecoder;

import android.annotation.SuppressLint;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All members are static and there are no instance fields, so every method works only from its
 * arguments, the files it opens and TAG.
 */
public class FfmpegCommands {

    /**
     * Decoded once when the class loads; isSameFormat, isSameSize and buildTranscodeCommand use it
     * as their log tag.
     */
    public static final String TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});

    /**
     * Reads has-audio and duration from srcPath and has-audio from destPath, then builds one of
     * three layouts. Returns null when rate is not positive or when destPath's has-audio value
     * does not match the decoded token. Otherwise the array holds srcPath and destPath between
     * tokens, then the source duration in seconds, then the branch arguments, and ends with extra.
     * destPath must already be a readable media file, because it is opened before anything is
     * built.
     */
    public static String[] buildVideoCommand(String srcPath, String destPath, float gain, float rate, String extra) {
        try {
            // Checked before any file is opened, so a zero or negative rate never reaches the gain
            // or speed pattern; the caller gets the same null as for the has-audio mismatch.
            if (rate <= 0) {
                return null;
            }
            // Each retriever is released as soon as its values are read and before the next file
            // is opened, so on the normal path only one retriever is held at a time.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(srcPath);
            String srcHasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmr.release();

            MediaMetadataRetriever mmrDest = new MediaMetadataRetriever();
            mmrDest.setDataSource(destPath);
            String destHasAudio = mmrDest.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            mmrDest.release();

            // A null destHasAudio, returned when the key is absent, makes equalsIgnoreCase return
            // false, so the method skips to the null return.
            if (StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(destHasAudio)) {
                // hasAss is true only when getAudioCodecName's result equals this token;
                // getAudioCodecName turns every probe failure into an empty name rather than
                // throwing, so this line does not fail on a bad file.
                boolean hasAss = StringDecoder.decode(new byte[]{}, new byte[]{}).equals(getAudioCodecName(destPath));

                List<String> command = new ArrayList<>();
                command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                command.add(srcPath);
                command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                command.add(destPath);
                command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));

                // METADATA_KEY_DURATION is in milliseconds, so "12345" becomes 12.345f and is
                // appended as "12.345". A null duration makes Float.valueOf throw
                // NullPointerException, which the catch at the end passes on unchanged.
                float seconds = Float.valueOf(durationStr) / 1000f;
                command.add(String.valueOf(seconds));

                // Branch order decides the layout. The first branch needs a positive gain and a
                // source whose has-audio value matches the token, and a null srcHasAudio fails
                // that check. The second needs hasAss and a rate of exactly 1. Every other case
                // falls to the rate-only branch, including a positive gain on a source without
                // that audio value. buildSimpleVideoCommand passes gain 0 and rate 1, so it never
                // reaches the first branch.
                if (gain > 0 && StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(srcHasAudio)) {
                    // Gain then rate fill the pattern under the default locale, so any
                    // floating-point conversion in it uses that locale's decimal separator.
                    String gainFilter = String.format(Locale.getDefault(),
                            StringDecoder.decode(new byte[]{}, new byte[]{}),
                            gain, rate);
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(gainFilter);
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                } else if (hasAss && rate == 1) {
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                } else {
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    // Only rate fills this pattern; any gain value is ignored on this branch.
                    String speedFilter = String.format(Locale.getDefault(),
                            StringDecoder.decode(new byte[]{}, new byte[]{}), rate);
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(speedFilter);
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
                // extra is the last element on every successful path, and a null extra is stored
                // as a null element because ArrayList accepts nulls.
                command.add(extra);

                // Copies element by element into an array of exactly the list's size, giving the
                // same result as the toArray calls used by the other builders.
                String[] result = new String[command.size()];
                for (int i = 0; i < command.size(); i++) {
                    result[i] = command.get(i);
                }
                return result;
            }
            // Reached when destPath's has-audio value is absent or differs from the token, so
            // callers must handle a null result as well as an array.
            return null;
        } catch (Throwable e) {
            // Any Throwable leaves through rethrow with its own type, including a RuntimeException
            // from setDataSource or a parse failure, so callers never see a wrapper.
            throw rethrow(e);
        }
    }

    /**
     * The time pattern is formatted with no arguments, so it can only use conversions that consume
     * none. The layout is input, time argument, the duration pair from appendDurationArgs, then
     * destPath. Building the array runs FFprobe on srcPath.
     */
    public static String[] buildCutCommand(String srcPath, String destPath) {
        String timeParam = String.format(Locale.getDefault(),
                StringDecoder.decode(new byte[]{}, new byte[]{}));

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(timeParam);
        appendDurationArgs(srcPath, command);
        command.add(destPath);

        return command.toArray(new String[command.size()]);
    }

    /**
     * Built step for step like buildCutCommand, including the FFprobe call on srcPath. The two
     * share no code, so a change meant for both has to be made twice.
     */
    public static String[] buildCopyCommand(String srcPath, String destPath) {
        String timeParam = String.format(Locale.getDefault(),
                StringDecoder.decode(new byte[]{}, new byte[]{}));

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(timeParam);
        appendDurationArgs(srcPath, command);
        command.add(destPath);

        return command.toArray(new String[command.size()]);
    }

    /**
     * Delegates with gain 0 and rate 1, so buildVideoCommand's rules apply. The result is null
     * when destPath's has-audio check fails. Otherwise it uses the second layout if the
     * destination codec matches, and the rate-only layout with rate 1 if not.
     */
    public static String[] buildSimpleVideoCommand(String srcPath, String destPath, String extra) {
        return buildVideoCommand(srcPath, destPath, 0, 1f, extra);
    }

    /**
     * Input, two fixed tokens, the appendDurationArgs pair, then destPath; the FFprobe call on
     * srcPath runs before the array is returned.
     */
    public static String[] buildMuteCommand(String srcPath, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        appendDurationArgs(srcPath, command);
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Same shape as buildMuteCommand: input, two fixed tokens, the duration pair from FFprobe,
     * destPath last.
     */
    public static String[] buildAudioCommand(String srcPath, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        appendDurationArgs(srcPath, command);
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Pure assembly with no probing: fileName is the input, three tokens follow, and folderPath is
     * used as given as the last element.
     */
    public static String[] buildTrimCommand(String fileName, String folderPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(fileName);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(folderPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Same shape as buildTrimCommand, with three tokens between fileName and folderPath and no
     * file opened.
     */
    public static String[] buildLoopCommand(String fileName, String folderPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(fileName);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(folderPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Scans the streams in list order and returns the codec of the first whose type equals this
     * method's token, ignoring case. isSameFormat stores it as the second value of each file's
     * pair. Returns an empty string when the stream list is null or no type matches. mediaInfo
     * itself must be non-null.
     */
    public static String findTrackValue(MediaInformation mediaInfo) {
        List<StreamInformation> mediaStreams = mediaInfo.getStreams();
        if (mediaStreams != null) {
            for (StreamInformation stream : mediaStreams) {
                if (StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(stream.getType())) {
                    return stream.getCodec();
                }
            }
        }
        return "";
    }

    /**
     * Walks the tracks in index order and returns the MIME of the first track whose MIME starts
     * with the decoded prefix, with every occurrence of the removal token deleted. A track without
     * the key makes getString return null, and the resulting exception is printed and becomes an
     * empty string. A file that cannot be opened is handled the same way.
     */
    public static String getAudioCodecName(String srcPath) {
        try {
            MediaExtractor mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(srcPath);
            int count = mediaExtractor.getTrackCount();
            for (int i = 0; i < count; i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (mime.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    return mime.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Parses the bitrate field of FFprobe's media information as a whole number. This is the value
     * that appendDurationArgs, buildSliceCommand and buildMergeCommand write into their commands.
     * A null or fractional field makes Long.valueOf throw NumberFormatException, which is not
     * caught here.
     */
    public static long getDuration(String srcPath) {
        return Long.valueOf(FFprobe.getMediaInformation(srcPath).getBitrate());
    }

    /**
     * FFprobe gives the duration as a seconds string. Multiplying by 1000 and casting truncates
     * toward zero, so "12.3456" becomes 12345. Parsing goes through float, which keeps only about
     * seven significant digits.
     */
    public static long getDurationMillis(String srcPath) {
        return (long) (Float.valueOf(FFprobe.getMediaInformation(srcPath).getDuration()) * 1000f);
    }

    /**
     * Takes the real frame rate of the first stream whose type matches the token, removes the
     * second token, and parses the rest as a float truncated to int, so a remainder of "29.97"
     * gives 29. Returns -1 when the list is null, no stream matches, a type is null or parsing
     * fails. buildTranscodeCommand uses this as its frame rate and treats -1 as out of range.
     */
    public static int getRotation(String srcPath) {
        try {
            List<StreamInformation> mediaStreams = FFprobe.getMediaInformation(srcPath).getStreams();
            if (mediaStreams != null) {
                for (StreamInformation stream : mediaStreams) {
                    if (stream.getType().equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        String rotation = stream.getRealFrameRate().replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                        return (int) Float.parseFloat(rotation);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns {width, height} in display orientation. The result is {0, 0} when the has-video
     * value does not match the token, or when any read or parse fails. Both entries are written
     * only after all three numbers parse, so a failure never fills one side alone. Example: a
     * 1920x1080 stream with rotation 90 returns {1080, 1920}.
     */
    public static int[] getVideoSize(String srcPath) {
        int[] size = new int[2];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcPath);

            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            if (StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(hasVideo)) {
                String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // An absent rotation, width or height comes back as null, and Integer.valueOf then
                // throws NumberFormatException, which lands in the catch and leaves size at {0,
                // 0}.
                int rotation = Integer.valueOf(rotationStr);
                int width = Integer.valueOf(widthStr);
                int height = Integer.valueOf(heightStr);

                // 旋转 90/270 度时交换宽高
                if (rotation > 0 && (rotation == 90 || rotation == 270)) {
                    int temp = height;
                    height = width;
                    width = temp;
                }
                size[0] = width;
                size[1] = height;
            }
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Same scan as findTrackValue, but against its own token. isSameFormat stores this result as
     * the first value of each pair, and also tests it to decide whether a baseline has been set.
     */
    public static String findMatchingTrackValue(MediaInformation mediaInfo) {
        List<StreamInformation> mediaStreams = mediaInfo.getStreams();
        if (mediaStreams != null) {
            for (StreamInformation stream : mediaStreams) {
                if (StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(stream.getType())) {
                    return stream.getCodec();
                }
            }
        }
        return "";
    }

    /**
     * True only when the has-audio metadata equals the token, ignoring case; a path that cannot be
     * opened gives false instead of an exception.
     */
    public static boolean isVideoFile(String srcPath) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcPath);
            String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            retriever.release();
            return StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(hasAudio);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Counterpart of isVideoFile that reads the has-video key instead; open or read failures also
     * give false.
     */
    public static boolean isAudioFile(String srcPath) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcPath);
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            retriever.release();
            return StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(hasVideo);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns a single formatted string, not an argument array. When bgImagePath ends with the
     * token, only its last character is cut. fontSize, the path and textContent then fill the
     * pattern in that order under the default locale. Finally every occurrence of one token in the
     * whole result, including inside textContent, is replaced by another.
     */
    public static String buildTextOverlayCommand(String bgImagePath, String textContent, float fontSize) {
        String trimmedPath = bgImagePath.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                ? bgImagePath.substring(0, bgImagePath.length() - 1) : bgImagePath;
        return String.format(StringDecoder.decode(new byte[]{}, new byte[]{}),
                fontSize, trimmedPath, textContent)
                .replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Like buildTextOverlayCommand with index placed between the path and the text; the final
     * replacement also reaches into textContent.
     */
    public static String buildTextOverlayWithIndexCommand(String bgImagePath, String textContent, float fontSize, int index) {
        String trimmedPath = bgImagePath.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                ? bgImagePath.substring(0, bgImagePath.length() - 1) : bgImagePath;
        return String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), fontSize, trimmedPath, index, textContent)
                .replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Both offsets are lowered by 100 before formatting, so offsetX 150 and offsetY 80 become 50
     * and -20. srcPath is added twice, each time after a token, so the same file appears in both
     * input positions.
     */
    public static String[] buildPixelOffsetCommand(String srcPath, String destPath, int offsetX, int offsetY) {
        String filter = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), offsetX - 100, offsetY - 100);

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{},
                new byte[]{}));
        command.add(filter);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * The pattern receives width, height, width, width in that order. height fills only the second
     * slot, so reordering these arguments changes which slot gets which number.
     */
    public static String[] buildScaleCommand(String srcPath, String destPath, int width, int height) {
        String filter = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), width, height, width, width);

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(filter);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * metadata is concatenated onto a decoded prefix as one element, so spaces inside it stay
     * within that single argument.
     */
    public static String[] buildMetadataCommand(String srcPath, String metadata, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}) + metadata);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Unlike most builders here, the output path is not last: destPath follows srcPath after one
     * token, and title is the final element.
     */
    public static String[] buildTitleCommand(String srcPath, String destPath, String title) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(title);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Input, destPath, eight decoded tokens, and extra last; a null extra stays as a null element.
     */
    public static String[] buildEncodeCommand(String srcPath, String destPath, String extra) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{},
                new byte[]{}));
        command.add(extra);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Input followed by four decoded tokens and destPath; no file is opened.
     */
    public static String[] buildExtractFrameCommand(String srcPath, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * The middle element is one string: token, param3, token, param1, token, param2, token, so the
     * parameters appear in the order 3, 1, 2. The empty-string prefix turns a null srcPath into
     * the text "null" rather than a null element.
     */
    public static String[] buildTaggedCommand(String srcPath, String param1, String param2, String param3, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}) + param3
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + param1
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + param2
                + StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Formats mask, material, render and fps into one pattern, then splits it on single spaces.
     * Spaces inside mask or fps create extra elements, and two adjacent spaces yield an empty
     * element. String.split drops empty elements at the end.
     */
    public static String[] buildSplitArgs(String mask, String fps, float material, int render) {
        return String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), mask, material, render, fps).split(" ");
    }

    /**
     * srcPath and title are joined into one element between tokens; srcPath gets no element of its
     * own.
     */
    public static String[] buildCommandWithTitle(String srcPath, String title, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{},
                new byte[]{}) + srcPath + StringDecoder.decode(new byte[]{}, new byte[]{}) + title);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Input, two tokens, destPath; no probing.
     */
    public static String[] buildResizeCommand(String srcPath, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * param is appended to a decoded prefix as one element placed just before destPath.
     */
    public static String[] buildMapCommand(String srcPath, String param, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}) + param);
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Same shape as buildResizeCommand: input, two tokens, destPath.
     */
    public static String[] buildConvertCommand(String srcPath, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Only 90, 180 and 270 add an element. Any other value, such as 0 or -90, adds nothing, so
     * outputPath directly follows the token before the check.
     */
    public static String[] buildRotateCommand(String filePath, int rotation, String outputPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(filePath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (rotation == 90) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (rotation == 180) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (rotation == 270) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Same shape as buildMapCommand: param joined to a decoded prefix, then outputPath.
     */
    public static String[] buildAppendCommand(String filePath, String outputPath, String param) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(filePath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}) + param);
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Input, two tokens, the appendDurationArgs pair from FFprobe, destPath; the same shape as
     * buildMuteCommand.
     */
    public static String[] buildStripCommand(String srcPath, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        appendDurationArgs(srcPath, command);
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Probes each file with FFprobe and compares its codec pair with the stored baseline. Returns
     * true for an empty list or when all compared files match, and false at the first mismatch
     * after logging. The baseline is re-taken whenever the stored first value is empty, so such
     * files are never compared. With [A, B, C] where A's first value is empty, B becomes the
     * baseline and only C is checked.
     */
    public static boolean isSameFormat(ArrayList<String> files) {
        String videoCodecs = "";
        String audioCodecs = "";
        for (String file : files) {
            MediaInformation mediaInfo = FFprobe.getMediaInformation(file);
            if (TextUtils.isEmpty(videoCodecs)) {
                videoCodecs = findMatchingTrackValue(mediaInfo);
                audioCodecs = findTrackValue(mediaInfo);
            } else {
                String currentMatchingTrackValue = findMatchingTrackValue(mediaInfo);
                String currentTrackValue = findTrackValue(mediaInfo);
                if (!(videoCodecs.equals(currentMatchingTrackValue) && audioCodecs.equals(currentTrackValue))) {
                    Log.e(TAG, StringDecoder.decode(new byte[]{},
                            new byte[]{}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The result holds one token, srcPath, the filter, five tokens and destPath. The filter
     * receives source size, even box size and the two offsets in that order. A srcWidth or
     * srcHeight of 0 does not throw, because float division gives infinity.
     */
    public static String[] buildLetterboxCommand(String srcPath, String destPath, int srcWidth, int srcHeight, int maxWidth, int maxHeight) {
        List<String> command = new ArrayList<>();
        // 宽高取偶数，按比例计算居中偏移
        int wf = maxWidth / 2 * 2;
        int hf = maxHeight / 2 * 2;
        float rateX = ((float) wf * 1.0f) / ((float) srcWidth);
        float rateY = ((float) hf * 1.0f) / ((float) srcHeight);
        int offsetX = 0;
        int offsetY = 0;
        // The axis with the smaller scale limits the fit, and the other axis gets the centring
        // offset. Example: 1280x720 in a 1080x1080 box gives rateX 0.84375 and rateY 1.5. The else
        // branch then sets offsetY = (1080 - 720 × 0.84375) / 2 = 236.25, truncated to 236, and
        // offsetX stays 0.
        if (rateX > rateY) {
            offsetX = (int) ((((float) wf) - (((float) srcWidth) * rateY)) / 2.0f);
        } else {
            offsetY = (int) ((((float) hf) - (((float) srcHeight) * rateX)) / 2.0f);
        }

        String filter = String.format(Locale.getDefault(), StringDecoder.decode(new byte[]{}, new byte[]{}),
                srcWidth, srcHeight, wf, hf, offsetX, offsetY);

        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(filter);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Compares each file's getVideoSize result with the first non-zero size seen, and returns true
     * for an empty list. A {0, 0} file before any baseline is simply skipped. A {0, 0} file after
     * a baseline counts as a mismatch and returns false after logging.
     */
    public static boolean isSameSize(ArrayList<String> files) {
        int outWidth = 0;
        int outHeight = 0;
        for (String file : files) {
            int[] size = getVideoSize(file);
            if (outWidth == 0 && outHeight == 0) {
                outWidth = size[0];
                outHeight = size[1];
            } else if (size[0] != outWidth || size[1] != outHeight) {
                Log.e(TAG, StringDecoder.decode(new byte[]{},
                        new byte[]{}));
                return false;
            }
        }
        return true;
    }

    /**
     * Appends a token and then getDuration(input) to the caller's list in place, so the pair lands
     * wherever that builder has reached. FFprobe runs on each call, and a parse failure propagates
     * out of the calling builder.
     */
    public static void appendDurationArgs(String input, List<String> args) {
        long duration = getDuration(input);
        args.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        args.add(String.valueOf(duration));
    }

    /**
     * Six tokens precede srcPath here, so the input sits later than in most builders; two tokens
     * and destPath follow.
     */
    public static String[] buildBitrateCommand(String srcPath, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Input, four tokens, destPath; no probing.
     */
    public static String[] buildFadeCommand(String srcPath, String destPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Adds each path after its own token, then builds one filter string in three parts. The first
     * is a per-input segment formatted with the index, outSizeList[0] and [1] twice, and the index
     * again. The second is a per-input segment formatted with the index twice, and the last is a
     * closing segment formatted with the input count. Three paths give three segments of each kind
     * and a closing count of 3. outSizeList needs at least two entries whenever the list is
     * non-empty.
     */
    public static String[] buildConcatCommand(ArrayList<String> videoPathList, String outputPath, int[] outSizeList) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));

        for (String videoPath : videoPathList) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            command.add(videoPath);
        }

        command.add(StringDecoder.decode(new byte[]{},
                new byte[]{}));

        StringBuilder filterComplex = new StringBuilder();
        for (int i = 0; i < videoPathList.size(); i++) {
            filterComplex.append(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), i,
                    outSizeList[0], outSizeList[1], outSizeList[0], outSizeList[1], i));
        }

        for (int i = 0; i < videoPathList.size(); i++) {
            filterComplex.append(String.format(StringDecoder.decode(new byte[]{},
                    new byte[]{}), i, i));
        }

        // The closing segment is appended after both loops, so its count always equals the number
        // of inputs added above.
        command.add(filterComplex.append(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPathList.size()))
                .toString());

        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputPath);

        return command.toArray(new String[command.size()]);
    }

    /**
     * Creates outDir and its parents as a side effect of building, without checking whether mkdirs
     * succeeds. The last element is outDir used as given, then File.separator, then a decoded
     * name.
     */
    public static String[] buildDirectoryCommand(String srcPath, String outDir) {
        File file = new File(outDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{},
                new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outDir + File.separator
                + StringDecoder.decode(new byte[]{}, new byte[]{}));
        return command.toArray(new String[command.size()]);
    }

    /**
     * watermarkPath is appended to a decoded prefix as one element placed just before destPath.
     */
    public static String[] buildWatermarkCommand(String srcPath, String destPath, String watermarkPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}) + watermarkPath);
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Width and height fill the base filter under the default locale, and fill then picks one of
     * two decoded suffixes. start and length are added through concatenation, which uses
     * Float.toString and always prints a dot, so 1.5f becomes "1.5". fps follows a token near the
     * end.
     */
    public static String[] buildGifCommand(String videoPath, int videoWidth, int videoHeight, int fps, float start, float length, boolean fill, String outputPath) {
        String originFilters = String.format(Locale.getDefault(),
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                videoWidth, videoHeight);
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + start);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + length);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));

        if (fill) {
            command.add(originFilters + StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            command.add(originFilters + StringDecoder.decode(new byte[]{},
                    new byte[]{}));
        }

        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(String.valueOf(fps));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * ptsPower is the reciprocal of sourceSpeed and atempoPower the speed itself, both formatted
     * through the decoded DecimalFormat pattern; a speed of 2 formats 0.5 and 2. The filter
     * pattern receives target size, display size and the two powers in that order. A speed of 0
     * makes the reciprocal infinite instead of throwing.
     */
    public static String[] buildSpeedCommand(String srcPath, String destPath, float sourceSpeed, int targetWidth, int targetHeight, int displayWidth, int displayHeight) {
        DecimalFormat decimalFormat = new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
        String ptsPower = decimalFormat.format(1.0f / sourceSpeed);
        String atempoPower = decimalFormat.format(sourceSpeed);
        String ffmpegCmd = String.format(StringDecoder.decode(new byte[]{},
                new byte[]{}), targetWidth, targetHeight, displayWidth, displayHeight, ptsPower, atempoPower);

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(srcPath);
        command.add(StringDecoder.decode(new byte[]{},
                new byte[]{}));
        command.add(ffmpegCmd);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(destPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Joins the paths into one element: a decoded prefix, each path but the last followed by a
     * separator token, then the last path. So [a, b, c] becomes prefix + a + sep + b + sep + c,
     * and a single path becomes prefix + path. An empty array throws
     * ArrayIndexOutOfBoundsException at videoIn[videoIn.length - 1].
     */
    public static String[] buildJoinCommand(String[] videoIn, String videoOut) {
        String mergePaths = StringDecoder.decode(new byte[]{}, new byte[]{});
        for (int i = 0; i < videoIn.length - 1; i++) {
            mergePaths += videoIn[i];
            mergePaths += StringDecoder.decode(new byte[]{}, new byte[]{});
        }
        mergePaths += videoIn[videoIn.length - 1];

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(mergePaths);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoOut);
        return command.toArray(new String[command.size()]);
    }

    /**
     * param goes in through concatenation, so a null param becomes the text "null". videoParam is
     * added as is after a token, just before outputPath.
     */
    public static String[] buildCommandWithFour(String videoPath, String param, String videoParam, String outputPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + param);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoParam);
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Width and height each follow their own token, converted by plain concatenation, so no locale
     * affects the digits.
     */
    @SuppressLint("DefaultLocale")
    public static String[] buildFormatCommand(String videoPath, int videoWidth, int videoHeight, String outputPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + videoWidth);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + videoHeight);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * The parameters take height before width and write them in that order, height after the first
     * token and width after the second. Both are ints, so a swapped call compiles silently.
     */
    public static String[] buildDimensionCommand(String videoPath, int targetHeight, int targetWidth, String outputPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + targetHeight);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + targetWidth);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * command4 is placed as given; fourVal and targetHeight fill one pattern in that order,
     * forming the element before outputPath.
     */
    public static String[] buildSizeCommand(String videoPath, String command4, int fourVal, int targetHeight, String outputPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(command4);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), fourVal, targetHeight));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * audioVolume and vPart are written with Float.toString ahead of videoPath, so both sit before
     * the input in the array.
     */
    public static String[] buildVolumeCommand(String videoPath, float audioVolume, float vPart, String outputPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + audioVolume);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + vPart);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Five tokens follow the input, then a pattern filled with targetHeight first and targetWidth
     * second, then outputPath.
     */
    public static String[] buildPadCommand(String videoPath, int targetHeight, int targetWidth, String outputPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), targetHeight, targetWidth));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Height and width, each after its token, come before videoPath here; four tokens and
     * outputPath follow the input.
     */
    public static String[] buildBoxCommand(String videoPath, int targetHeight, int targetWidth, String outputPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + targetHeight);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + targetWidth);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{},
                new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Width then height fill one pattern that becomes the element just before outputPath.
     */
    public static String[] buildDimensionsCommand(String videoPath, int targetWidth, int targetHeight, String outputPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}),
                targetWidth, targetHeight));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * String.replace swaps every occurrence of the first token in videoPath for the second before
     * the path is used; the caller's string itself is not changed.
     */
    public static String[] buildEscapedCommand(String videoPath, String outputPath) {
        videoPath = videoPath.replace(StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}));
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Adds the input, then the font pair only when fontPath is non-empty, then a size-and-margin
     * element, then one timed group per subtitle. The array ends with the last subtitle's text; no
     * output path is added.
     */
    public static String[] buildSubtitleCommand(String videoPath, String fontPath, int fontSize, int fontMargin, List<String> subtitles, int overFontCount, float videoDuration) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);

        if (!TextUtils.isEmpty(fontPath)) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            command.add(fontPath);
        }

        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), fontSize, fontMargin));

        // Subtitle i starts at i × overFontCount seconds and lasts overFontCount, except the last,
        // which lasts (int)(videoDuration - start). Three subtitles with overFontCount 4 and
        // videoDuration 10.7 give starts 0, 4, 8 and lengths 4, 4, 2. A videoDuration below the
        // last start gives a negative length, and an empty list adds no groups.
        for (int i = 0; i < subtitles.size(); i++) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            int startSec = i * overFontCount;
            command.add("" + startSec);
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (i == subtitles.size() - 1) {
                command.add("" + (int) (videoDuration - startSec));
            } else {
                command.add("" + overFontCount);
            }
            command.add(subtitles.get(i));
        }
        return command.toArray(new String[command.size()]);
    }

    /**
     * Probes the input three times: size via getVideoSize, frame rate via getRotation and duration
     * via getDurationMillis. It derives output dimensions from quality and a per-frame step from
     * samplingRatio. Then it builds one filter element with an optional speed suffix.
     */
    public static String[] buildTranscodeCommand(String videoPath, String quality, int samplingRatio, int encodeRatio, String outputPath) {
        int[] wh = getVideoSize(videoPath);
        int initWidth = wh[0];
        int initHeight = wh[1];
        // 帧率超出 1-100 时按 30 处理
        int fps = getRotation(videoPath);
        if (fps < 1 || fps > 100) {
            fps = 30;
        }
        // Frame count is seconds times fps, truncated: 10000 ms at 30 fps gives 300.
        int totalFrames = (int) (getDurationMillis(videoPath) / 1000f * fps);

        // The round trip through a string yields (samplingRatio + 100) / 100 - 1, so 20 gives
        // about 0.2. With 300 frames, speedUp is 150 and perRate about 0.00133. Fewer than two
        // frames make speedUp 0, and the float division yields infinity or NaN rather than
        // throwing.
        float rate = Float.valueOf("" + (samplingRatio + 100) / 100.0f) - 1.0f;
        int speedUp = totalFrames / 2;
        float perRate = rate / speedUp;

        int dWidth;
        int dHeight;
        // Portrait input (width < height) fixes the output width from the quality tokens and
        // scales the height to keep the aspect ratio. Otherwise the height is fixed and the width
        // scaled. Odd results are raised by one to stay even, so 1920x1080 with height 480 gives
        // 853.3, then 853, then 854. A {0, 0} size takes the landscape path, where 0/0 is NaN and
        // the width casts to 0.
        if (wh[0] < wh[1]) {
            if (quality.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                dWidth = 480;
            } else if (quality.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                dWidth = 1080;
            } else {
                dWidth = 720;
            }
            dHeight = (int) (dWidth * 1.0f * initHeight / initWidth);
            if (dHeight % 2 == 1) {
                dHeight++;
            }
        } else {
            if (quality.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                dHeight = 480;
            } else if (quality.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                dHeight = 1080;
            } else {
                dHeight = 720;
            }
            int scaledWidth = (int) (dHeight * 1.0f * initWidth / initHeight);
            dWidth = scaledWidth % 2 == 1 ? scaledWidth + 1 : scaledWidth;
        }

        // The pattern receives four times the input width and height, the frame count, speedUp,
        // perRate twice, fps and the output size, in that order.
        String zoompanStr = String.format(StringDecoder.decode(new byte[]{},
                new byte[]{}), initWidth * 4, initHeight * 4, totalFrames, speedUp, perRate, perRate, fps, dWidth, dHeight);
        // Any encodeRatio other than 100 appends a speed suffix: 50 gives allSize 0.5, formatting
        // 2 for ptsPower and 0.5 for atempoPower. The same condition below adds four more tokens,
        // so the two checks have to stay in step.
        if (encodeRatio != 100) {
            float allSize = encodeRatio / 100.0f;
            DecimalFormat df = new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
            String ptsPower = df.format(1.0f / allSize);
            String atempoPower = df.format(allSize);
            zoompanStr = zoompanStr + String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), ptsPower, atempoPower);
        }

        // Logs the final filter string under TAG through SignatureChecker.log before the array is
        // assembled.
        SignatureChecker.log(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + zoompanStr);

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(zoompanStr);
        if (encodeRatio != 100) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * The separator token is added to outputDir only when missing, then a decoded name follows, so
     * the output element is the same with or without a trailing separator. s_filename fills its
     * own pattern as a separate element.
     */
    public static String[] buildDirectoryPathCommand(String inputDir, String outputDir, int s_filename) {
        String outputFormat = (!outputDir.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                ? outputDir + StringDecoder.decode(new byte[]{}, new byte[]{}) : outputDir)
                + StringDecoder.decode(new byte[]{}, new byte[]{});

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(inputDir);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), s_filename));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputFormat);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Same reciprocal-and-speed pair as buildSpeedCommand: fourVal 0.5 formats 2 and 0.5. Both
     * fill one pattern, which is placed after the input and followed by four tokens.
     */
    public static String[] buildRatioCommand(String videoPath, String outputPath, float fourVal) {
        DecimalFormat df = new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
        String ptsPower = df.format(1.0f / fourVal);
        String atempoPower = df.format(fourVal);
        String cmd = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), ptsPower, atempoPower);
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(cmd);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * dw and dh fill one pattern placed after three tokens, and four tokens then precede
     * outputPath.
     */
    public static String[] buildFrameSizeCommand(String videoPath, int dw, int dh, String outputPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), dw, dh));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Returns null for a null list or fewer than two inputs. The first path follows one token, and
     * each later path follows its own token. The input count fills cmd5. Every input is then
     * probed with FFprobe and the largest getDuration value is written, so values 128000 and
     * 256000 produce 256000.
     */
    public static String[] buildMergeCommand(ArrayList<String> pics, String outputPath) {
        if (pics == null || pics.size() <= 1)
            return null;

        String cmd5 = String.format(Locale.getDefault(),
                StringDecoder.decode(new byte[]{}, new byte[]{}), pics.size());

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(pics.get(0));
        for (int i = 1; i < pics.size(); i++) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            command.add(pics.get(i));
        }
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(cmd5);

        long time = 0;
        for (String s : pics) {
            long pic_duration = getDuration(s);
            if (pic_duration > time) {
                time = pic_duration;
            }
        }

        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(String.valueOf(time));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * isVideo extends the base filter first, so every branch carries that suffix. preVideoPath is
     * used only when it is non-empty and differs from a token. Without it, isFull adds a fixed
     * suffix and otherwise the bare filter is written. offsetSec and duration go in through
     * Float.toString, and fps follows a token near the end.
     */
    public static String[] buildOverlayCommand(String videoPath, int dw, int dh, int fps, float offsetSec, float duration, boolean isFull, String preVideoPath, String outputPath, boolean isVideo) {
        String officalFilters = String.format(Locale.getDefault(),
                StringDecoder.decode(new byte[]{}, new byte[]{}), dw, dh);
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + offsetSec);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add("" + duration);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (isVideo) {
            officalFilters = officalFilters + StringDecoder.decode(new byte[]{}, new byte[]{});
        }
        if (isFull) {
            if (!TextUtils.isEmpty(preVideoPath) && !StringDecoder.decode(new byte[]{}, new byte[]{}).equals(preVideoPath)) {
                command.add(officalFilters + StringDecoder.decode(new byte[]{},
                        new byte[]{}) + preVideoPath);
            } else {
                command.add(officalFilters + StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        } else if (!TextUtils.isEmpty(preVideoPath) && !StringDecoder.decode(new byte[]{}, new byte[]{}).equals(preVideoPath)) {
            command.add(officalFilters + StringDecoder.decode(new byte[]{}, new byte[]{}) + preVideoPath);
        } else {
            command.add("" + officalFilters);
        }
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(String.valueOf(fps));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outputPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * iw, ih and the two offsets fill one pattern in that order; the result is the element just
     * before outPath.
     */
    public static String[] buildCropPositionCommand(String inPath, String outPath, int iw, int ih, int offset_x, int offset_y) {
        String filter = String.format(Locale.getDefault(),
                StringDecoder.decode(new byte[]{},
                new byte[]{}), iw, ih, offset_x, offset_y);

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(inPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(filter);
        command.add(outPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Clamps w and h to at least 1 and a negative start to 0. The timed pattern is chosen only
     * when endTime is positive and later than the start; otherwise the plain crop is used.
     * Example: "-2" and "5" give a window from 0 to 5, while an endTime of "0" drops the window.
     * Non-numeric times make Float.valueOf throw NumberFormatException.
     */
    public static String[] buildCompositeCommand(String inPath, String outPath, int x, int y, int w, int h, String startTime, String endTime) {
        if (w < 1) {
            w = 1;
        }
        if (h < 1) {
            h = 1;
        }
        float fstartTime = Float.valueOf(startTime);
        if (fstartTime < 0) {
            fstartTime = 0f;
        }
        float fendTime = Float.valueOf(endTime);

        String crop = String.format(Locale.getDefault(),
                StringDecoder.decode(new byte[]{},
                new byte[]{}), w, h, x, y);

        String cmd = fendTime > 0 && fstartTime < fendTime
                ? String.format(Locale.getDefault(),
                StringDecoder.decode(new byte[]{}, new byte[]{}), w, h, x, y, fstartTime, fendTime) : crop;

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(inPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(cmd);
        command.add(outPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * inPath and secondPath are both inputs, each after a token. Width and height fill a pattern
     * placed after them, and three tokens then precede outPath.
     */
    public static String[] buildSeekCommand(String inPath, String secondPath, int width, int height, String outPath) {
        String parameter = String.format(Locale.getDefault(),
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                width, height);

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(inPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(secondPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(parameter);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * start is placed as given after a token and before the size pattern, which receives iw and ih
     * in that order.
     */
    public static String[] buildSnapshotCommand(String inPath, String outPath, String start, int iw, int ih) {
        String parameter = String.format(StringDecoder.decode(new byte[]{},
                new byte[]{}), iw, ih);

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(inPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(start);
        command.add(StringDecoder.decode(new byte[]{},
                new byte[]{}));
        command.add(parameter);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Integer division rounds both sizes down to even, so 1081 × 721 becomes 1080 × 720. Negative
     * values round toward zero, so -3 becomes -2.
     */
    public static String[] buildEvenSizeCommand(String inPath, String outPath, int dw, int dh) {
        List<String> command = new ArrayList<>();
        int evenWidth = dw / 2 * 2;
        int evenHeight = dh / 2 * 2;
        String crop = String.format(Locale.getDefault(),
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                evenWidth, evenHeight);

        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(inPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(crop);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Writes getDuration(inPath) scaled by ratio and truncated, so 128000 with ratio 0.5 gives
     * 64000. The long is widened to float for the multiply, so values above 2^24 can lose their
     * low digits.
     */
    public static String[] buildSliceCommand(String inPath, String outPath, float ratio) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(inPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(String.valueOf((long) (getDuration(inPath) * ratio)));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outPath);
        return command.toArray(new String[command.size()]);
    }

    /**
     * One token, the input, three tokens, then outPath; no probing.
     */
    public static String[] buildNamedCommand(String inPath, String outPath) {
        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(inPath);
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(outPath);
        return command.toArray(new String[command.size()]);
    }

    // 原样抛出异常（含受检异常），不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions need no throws
        // clause, and the erased cast does nothing at runtime. The method never returns. Its
        // RuntimeException return type only lets callers write throw rethrow(e), so the compiler
        // sees that path end.
        throw (T) thrown;
    }
}
