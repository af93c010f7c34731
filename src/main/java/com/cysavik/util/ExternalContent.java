/*
 * Turns a share intent into lists of file URIs and text strings plus one overall result, all
 * within the constructor. SEND reads a single stream and text extra, while SEND_MULTIPLE reads
 * lists of each through parseText and parseStreams. Every stream goes through addStream, which
 * starts from the intent-level MIME type and looks up a per-URI type when that one is
 * unrecognised. Other actions give UNSUPPORTED_ACTION, failure of both parts gives ERROR, and
 * anything else gives SUCCESS.
 */
package com.cysavik.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cysavik.enums.FileType;
import com.cysavik.enums.ParsingResult;

import java.util.ArrayList;

public final class ExternalContent {

    public static final class ContentResult {
        public final ParsingResult result;

        public ContentResult(@NonNull ParsingResult value) {
            result = value;
        }
    }

    /**
     * Pairs a type tag with its content; the private constructor means only the classes nested
     * here can extend it.
     */
    public static abstract class TypedPair<Content, Type> {
        public final Type type;
        public final Content content;

        private TypedPair(Type type, Content content) {
            this.type = type;
            this.content = content;
        }
    }

    public static final class TextData extends TypedPair<String, TextData.TextType> {
        public TextData(@NonNull TextData.TextType type, @NonNull String content) {
            super(type, content);
        }
        public enum TextType {
            TEXT
        }
    }

    public static final class FileContent extends TypedPair<Uri, FileType> {
        /**
         * The type is null when the intent carried no MIME type, as fileTypeOf returns null for
         * that case.
         */
        public FileContent(@Nullable FileType type, @NonNull Uri content) {
            super(type, content);
        }
    }

    public enum Action {
        SINGLE,
        MULTI;

        public static final Action ACTION_DEFAULT = Action.SINGLE;
    }

    public final ContentResult result;
    public final boolean fromOwnApp;
    public final ArrayList<FileContent> files = new ArrayList<>();
    public final ArrayList<TextData> texts = new ArrayList<>();

    public ExternalContent(@NonNull Intent intent, ContentResolver resolver) {
        String action = intent.getAction();
        String type = intent.getType();
        ExternalContent.Action parsedAction = null;
        ParsingResult textResult = ParsingResult.UNSUPPORTED_ACTION;
        ParsingResult imageResult = ParsingResult.UNSUPPORTED_ACTION;
        FileType fileType = fileTypeOf(type);

        Bundle extras = intent.getExtras();
        // True only when the extras hold that key set to true; a missing bundle or key counts as
        // false.
        fromOwnApp = extras != null && extras.getBoolean("From Cysavik", false);

        if (Intent.ACTION_SEND.equals(action)) {
            parsedAction = Action.SINGLE;
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream == null) {
                imageResult = ParsingResult.ERROR;
            } else {
                addStream(stream, fileType, resolver);
                imageResult = files.isEmpty() ? ParsingResult.ERROR : ParsingResult.SUCCESS;
            }

            CharSequence sequence = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            // A missing or empty text extra marks only the text part as ERROR, so it does not fail
            // the whole parse by itself.
            if (TextUtils.isEmpty(sequence)) {
                textResult = ParsingResult.ERROR;
            } else {
                texts.add(new ExternalContent.TextData(ExternalContent.TextData.TextType.TEXT, sequence.toString()));
                textResult = ParsingResult.SUCCESS;
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            parsedAction = Action.MULTI;
            textResult = parseText(intent);
            imageResult = parseStreams(intent, fileType, resolver);
        }

        if (parsedAction == null) {
            result = new ContentResult(ParsingResult.UNSUPPORTED_ACTION);
        } else if (textResult == ParsingResult.ERROR && imageResult == ParsingResult.ERROR) {
            result = new ContentResult(ParsingResult.ERROR);
        } else {
            result = new ContentResult(ParsingResult.SUCCESS);
        }
    }

    @Nullable
    private static FileType fileTypeOf(@Nullable String mimeType) {
        if (mimeType == null) {
            return null;
        } else if (mimeType.startsWith("image/")) {
            return FileType.IMAGE;
        } else if (mimeType.startsWith("video/")) {
            return FileType.VIDEO;
        } else {
            return FileType.UNSUPPORTED;
        }
    }

    @NonNull
    private ParsingResult parseText(@NonNull Intent intent) {
        ArrayList<CharSequence> sequences = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);
        // A single empty entry makes the whole text part ERROR, though entries before it stay in
        // texts.
        if (sequences != null && !sequences.isEmpty()) {
            for (CharSequence sequence: sequences) {
                if (TextUtils.isEmpty(sequence)) {
                    return ParsingResult.ERROR;
                }
                texts.add(new ExternalContent.TextData(ExternalContent.TextData.TextType.TEXT, sequence.toString()));
            }

            return ParsingResult.SUCCESS;
        }
        return ParsingResult.ERROR;
    }

    @NonNull
    private ParsingResult parseStreams(@NonNull Intent intent, @Nullable FileType type, ContentResolver resolver) {
        ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (streams != null && !streams.isEmpty()) {
            for (Uri stream : streams) {
                // A null URI aborts with ERROR, leaving any files added from earlier URIs in
                // place.
                if (stream == null) {
                    return ParsingResult.ERROR;
                } else {
                    addStream(stream, type, resolver);
                }
            }
            // Every URI may have been dropped for an unsupported type, which also yields ERROR.
            if (files.isEmpty()) {
                return ParsingResult.ERROR;
            } else {
                return ParsingResult.SUCCESS;
            }
        }
        return ParsingResult.ERROR;
    }

    private void addStream(@NonNull Uri stream, @Nullable FileType type, ContentResolver resolver) {
        // For an unrecognised intent-level type, use the type guessed from the URI path first,
        // then the type the resolver reports; a null type skips this lookup entirely.
        if (type == FileType.UNSUPPORTED) {
            String mimeType = AppUtils.getMimeTypeFromUrl(stream.getPath());
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = resolver.getType(stream);
            }
            if (!TextUtils.isEmpty(mimeType)) {
                type = fileTypeOf(mimeType);
            }
        }
        // A null type passes this check, so a URI is added whenever the intent had no MIME type.
        if (type != FileType.UNSUPPORTED) {
            files.add(new ExternalContent.FileContent(type, stream));
        }
    }
}
