parcelable android.os.Bundle;
parcelable android.net.Uri;
