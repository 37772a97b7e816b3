/*
 * Uploader of a Track; it is Serializable so Track can store it in one column.
 */
package ellarix.you.music.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class User implements Serializable {

    @Expose
    public String username;
}
