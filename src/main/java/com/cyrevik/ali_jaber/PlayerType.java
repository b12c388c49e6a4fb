package com.cyrevik.ali_jaber;

public enum PlayerType {
    /**
     * The only kind of player the enum names.
     */
    STREAM
}
