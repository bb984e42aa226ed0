// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.attachment.IAttachmentHolder): an object (chunk, entity) that carries data attachments.
package net.neoforged.neoforge.attachment;

public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    /** The attached value, created from the type's default (and kept) when absent. */
    <T> T getData(AttachmentType<T> type);

    /** Attaches the value and returns the previous one, or null. */
    <T> T setData(AttachmentType<T> type, T data);

    /** The attached value, or null when absent (no default is created). */
    <T> T getExistingDataOrNull(AttachmentType<T> type);

    default <T> T getExistingDataOrNull(java.util.function.Supplier<AttachmentType<T>> type) {
        return getExistingDataOrNull(type.get());
    }

    /** Removes the value and returns it, or null. */
    <T> T removeData(AttachmentType<T> type);
}
