/*
 * Holds an ad's link and image URL, packed into one semicolon-joined string that toString writes
 * and the string constructor splits back apart.
 */
package com.telvazo.data;

import android.text.TextUtils;

public class AdDetails {
    public String mLink;
    public String mImageURL;

    public AdDetails(){
        mLink = "";
        mImageURL = "";
    }

    public AdDetails(String data){
        if (!TextUtils.isEmpty(data)){
            String[] tokens = data.split(";", -1);
            mLink = tokens[0];
            mImageURL = tokens[1];
        }
    }

    @Override
    public String toString(){
        return mLink + ";" + mImageURL;
    }
}
