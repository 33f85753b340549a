package com.quarara.simplyaandroidcloud.adapter;

/**
 * Row of CustomAdapter: the language name shown and the name of the drawable shown beside it.
 */
public class SpinnerModel {

    private String langName;

    /*nome della risorsa drawable*/
    private String image;

    public SpinnerModel(String langName, String image) {
        this.langName = langName;
        this.image = image;
    }

    public String getLangName() {
        return langName;
    }

    public String getImage() {
        return image;
    }
}
