package net.minecraftforge.fml.common.eventhandler;

// Stand-in (stubs/) della base degli eventi di Forge.
public class Event {

    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        canceled = cancel;
    }
}
