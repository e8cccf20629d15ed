// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.attachment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stores attachments in an insertion-ordered map; getData stores a type's default on first use,
 * setData rejects null, and changes are passed to AttachmentSync.
 */
public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments.get(type);
        if (value == null) {
            value = Objects.requireNonNull(type.createDefault(), "attachment default");
            attachments.put(type, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return (T) attachments.get(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        Objects.requireNonNull(data, "attachment data");
        T previous = (T) attachments.put(type, data);
        AttachmentSync.changed(this, type);
        return previous;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        T previous = (T) attachments.remove(type);
        if (previous != null) AttachmentSync.changed(this, type);
        return previous;
    }

    /** The types of the attachments held now. */
    java.util.List<AttachmentType<?>> attachmentTypes() {
        return java.util.List.copyOf(attachments.keySet());
    }
}
