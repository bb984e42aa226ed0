// Stand-in for Minecraft 1.21.1 (net.minecraft.util.thread.ProcessorMailbox): a named task mailbox, named only as a mixin target.
package net.minecraft.util.thread;

public class ProcessorMailbox<T> {
    private final String name;

    public ProcessorMailbox(String name) {
        this.name = name;
    }
}
