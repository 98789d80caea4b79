/*
 * Tracks a task's progress and the overall progress, each rescaled from any caller range onto
 * MIN..MAX (0..1000). It also holds a message, a cancel flag that the running task must poll, and
 * the object being processed. updateTotal and updateTask share the same scaling, and both
 * overwrite current and max, so getCurrent and getMax reflect whichever was called last.
 */
package de.brilaro.lib.utils;

/**
 * Tool to support progress for running tasks
 */
public class ProgressStatus<E> {
    private int taskProgress;
    private int totalProgress;
    private String taskMessage;
    private int current;
    private int max;

    /**
     * Only set and read here; the running task has to check it itself.
     */
    private boolean cancelProgress;
    private E processingObject;

    public static final int MIN = 0;
    public static final int MAX = 1000;

    public ProgressStatus() {
    }

    public void updateTotal(int min, int max, int current) {
        this.max = max;
        this.current = current;
        // With min 0, max 50, current 10: 10/50 = 0.2, 0.2 * 1000 + 0 = 200. If max equals min the
        // float division gives NaN (stored as 0) or infinity (stored as Integer.MAX_VALUE).
        float customPart = (float) (current - min) / (max - min);
        float normalizedNum = (MAX - MIN) * customPart + MIN;

        totalProgress = (int) normalizedNum;
    }

    public void updateTask(int min, int max, int current) {
        this.max = max;
        this.current = current;
        // Same scaling as updateTotal, e.g. min 10, max 20, current 15 gives 500.
        float customPart = (float) (current - min) / (max - min);
        float normalizedNum = (MAX - MIN) * customPart + MIN;

        taskProgress = (int) normalizedNum;
    }

    /**
     * Copies only the two scaled values; the message, cancel flag, current, max and processing
     * object stay unchanged.
     */
    public void set(ProgressStatus<?> status) {
        this.taskProgress = status.taskProgress;
        this.totalProgress = status.totalProgress;
    }

    public void update(int min, int max, int current) {
        updateTotal(min, max, current);
        // Task and total progress are set to the same scaled value.
        taskProgress = totalProgress;
    }

    public String getTaskMessage() {
        return taskMessage;
    }

    public void setTaskMessage(String taskMessage) {
        this.taskMessage = taskMessage;
    }

    public int getTaskProgress() {
        return taskProgress;
    }

    public int getTotalProgress() {
        return totalProgress;
    }

    public E getProcessingObject() {
        return processingObject;
    }

    public void setProcessingObject(E processingObject) {
        this.processingObject = processingObject;
    }

    public boolean isCancelProgress() {
        return cancelProgress;
    }

    public void setCancelProgress(boolean cancelProgress) {
        this.cancelProgress = cancelProgress;
    }

    public int getCurrent() {
        return current;
    }

    public int getMax() {
        return max;
    }
}
