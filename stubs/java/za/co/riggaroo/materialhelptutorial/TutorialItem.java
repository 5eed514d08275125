/*
 * Stand-in for materialhelptutorial's TutorialItem: one tutorial page (title, text, background colour
 * resource, picture resource), Parcelable so a list of them can go in an Intent extra.
 */
package za.co.riggaroo.materialhelptutorial;

import android.os.Parcel;
import android.os.Parcelable;

public class TutorialItem implements Parcelable {

    private final String title;
    private final String subTitle;
    private final int backgroundColor;
    private final int drawable;

    public TutorialItem(String title, String subTitle, int backgroundColor, int drawable) {
        this.title = title;
        this.subTitle = subTitle;
        this.backgroundColor = backgroundColor;
        this.drawable = drawable;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getDrawable() {
        return drawable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeInt(backgroundColor);
        dest.writeInt(drawable);
    }

    public static final Creator<TutorialItem> CREATOR = new Creator<TutorialItem>() {
        @Override
        public TutorialItem createFromParcel(Parcel in) {
            return new TutorialItem(in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public TutorialItem[] newArray(int size) {
            return new TutorialItem[size];
        }
    };
}
