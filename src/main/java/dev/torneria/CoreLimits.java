/*
 * Holds shared numeric upper bounds as constants in one place; the private constructor keeps other
 * classes from creating instances, so the values are only read as static fields.
 */
package dev.torneria;

final class CoreLimits {
    static final int MAX_AXIS = 32767;
    static final int MAX_BLOCKS = 4_000_000;
    static final int MAX_CAPTURE_PALETTE = 65536;
    static final int MAX_OPERATIONS = 512;
    static final int MAX_BLOCK_CHOICES = 256;
    static final int MAX_WORK = 80_000_000;
    static final int MAX_REPLAY_BYTES = 64 * 1024 * 1024;
    static final int MAX_PROMPT_BYTES = 64000;
    static final int MAX_LECTERNS = 64;
    static final int MAX_BOOK_CHARACTERS = 4000;
    static final int MAX_TOTAL_LECTERN_CHARACTERS = 16000;
    static final int MAX_WORLD_COORDINATE = 30_000_000;
    static final int MAX_PROMPT_CHARACTERS = 16000;

    private CoreLimits() {}
}
