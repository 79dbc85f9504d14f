package me.about.intro.auth;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

/**
 * Twitter API client with the users/show call.
 */
public class MyTwitterApiClient extends TwitterApiClient {

    public MyTwitterApiClient(TwitterSession session) {
        super(session);
    }

    public UsersService getUsersService() {
        return getService(UsersService.class);
    }

    public interface UsersService {
        /**
         * users/show: the user with this id or screen name.
         */
        void show(Long userId, String screenName, Boolean includeEntities, Callback<User> callback);
    }
}
