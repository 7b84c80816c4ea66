package net.minecraft.util;

// Stand-in (stubs/) della sessione di Minecraft 1.10.2: solo il nome del giocatore.
public class Session {

    private final String username;

    public Session(String username) {
        this.username = username;
    }

    public String func_111285_a() {
        return username;
    }
}
