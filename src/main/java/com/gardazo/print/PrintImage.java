/*
 * A value holder that keeps an image's width, height and data, all as strings, with a plain getter
 * and setter for each field. None of the values are checked or converted.
 */
package com.gardazo.print;

public class PrintImage {
    private String width;

    private String height;

    private String imageData;

    public PrintImage(String width, String height, String imageData) {
        this.width = width;
        this.height = height;
        this.imageData = imageData;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    @Override
    public String toString() {
        // The label says PrintVo, not PrintImage, so log output uses that name.
        return "PrintVo{" +
                "width='" + width + '\'' +
                ", height='" + height + '\'' +
                ", imageData='" + imageData + '\'' +
                '}';
    }
}
