/*
 * One help entry: a name, a description text and an image resource id, which HelpAdapter shows as
 * a row.
 */
package com.pelviza.bean;

public class GestureBean {
    private String name;
    private String document;
    private int img;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public int getImg() {
        return img;
    }

    public void setImg(int img) {
        this.img = img;
    }
}
