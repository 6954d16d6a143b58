package dev.torneria;

/** What the player asked for: the cleaned prompt text and the effort Core plans with ({@code low} or {@code high}). */
record PromptRequest(String prompt, String effort) {}
