/*
 * Holds one watch's state as four flags: in game, on wired power, request claimed, and charge
 * owned by the module. A request is pending only when in game, wired and unclaimed. claim consumes
 * it, and unplugging or leaving resets both the claim and ownership, giving one request per plug
 * per game.
 */
package dev.norletra.charge;

/** One user request per continuous foreground + wired-power session. */
final class GamePowerSession {
    private boolean game;
    private boolean wired;
    private boolean requested;
    private boolean ownsCharge;

    boolean enter() {
        if (game) return false;
        game = true;
        return true;
    }

    void leave() {
        game = false;
        wired = false;
        requested = false;
        ownsCharge = false;
    }

    void power(boolean connected) {
        wired = game && connected;
        if (!wired) {
            requested = false;
            ownsCharge = false;
        }
    }

    boolean pending() {
        return game && wired && !requested;
    }

    boolean claim() {
        if (!pending()) return false;
        requested = true;
        return true;
    }

    void enabledByModule() {
        ownsCharge = game && wired && requested;
    }

    void relinquishCharge() {
        ownsCharge = false;
    }

    boolean takeOwnedCharge() {
        boolean value = ownsCharge;
        ownsCharge = false;
        return value;
    }
}
