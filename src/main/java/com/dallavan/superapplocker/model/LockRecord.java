/*
 * Mutable record that pairs a question with an answer and an integer type code.
 */
package com.dallavan.superapplocker.model;

public class LockRecord {
    private String question;
    private int type;
    private String answer;

    public LockRecord(String question, int type, String answer) {
        this.question = question;
        this.type = type;
        this.answer = answer;
    }

    /**
     * Leaves both strings null and the type at 0 until the setters fill them.
     */
    public LockRecord() {
    }

    public String getQuestion() {
        return this.question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAnswer() {
        return this.answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
