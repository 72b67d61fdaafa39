package com.brimevik.teachvil;

import java.util.ArrayList;

/**
 * One step of a lesson: its text and the frames of its animation.
 */
public class Step {
    private int id;
    private int step_number;
    private String text;
    private int sort_order;
    private int frames_count;

    // Кадры
    private ArrayList<Frame> frames = new ArrayList<>();

    /**
     * frames_count is the count given by the data. framesCount() counts the frames actually added,
     * and the two may differ.
     */
    Step(int id, int step_number, String text, int sort_order, int frames_count) {
        this.id = id;
        this.step_number = step_number;
        this.text = text;
        this.sort_order = sort_order;
        this.frames_count = frames_count;
    }

    /**
     * Frames are kept in the order added, and getFrame indexes that order.
     */
    public boolean addFrame(Frame frame) {
        return frames.add(frame);
    }

    /**
     * @param index Index in the array of frames
     * @return Frame object, or null past the end
     */
    public Frame getFrame(int index) {
        // Only the upper end is checked; a negative index throws IndexOutOfBoundsException.
        if (index < frames.size())
            return frames.get(index);

        return null;
    }

    /**
     * @return Amount of frames the step holds
     */
    public int framesCount() {
        return frames.size();
    }

    public int getStep_number() {
        return step_number;
    }

    /**
     * Returns the step's text.
     */
    public String getDescription() {
        return text;
    }
}
