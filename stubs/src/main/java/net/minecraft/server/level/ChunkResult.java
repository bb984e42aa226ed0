// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ChunkResult): a chunk or the reason it is missing.
package net.minecraft.server.level;

public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>() {
            public boolean isSuccess() { return true; }
            public T orElse(T other) { return value; }
            public String getError() { return null; }
        };
    }

    static <T> ChunkResult<T> error(String error) {
        return new Fail<>(() -> error);
    }

    static <T> ChunkResult<T> error(java.util.function.Supplier<String> error) {
        return new Fail<>(error);
    }

    record Fail<T>(java.util.function.Supplier<String> error) implements ChunkResult<T> {
        public boolean isSuccess() { return false; }
        public T orElse(T other) { return other; }
        public String getError() { return error.get(); }
    }

    boolean isSuccess();

    T orElse(T other);

    String getError();
}