package com.zalvotec.classes.java.awt;

/**
 * Rendering preferences; nothing reads any, so it holds none.
 */
public class RenderingHints {
}
