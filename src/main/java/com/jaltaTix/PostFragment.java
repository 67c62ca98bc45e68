/*
 * Shows one social-network post, passed in as a string map under the "post_data" argument, on a
 * single detail screen. onCreateView inflates the layout, reads the map and hands off to
 * bindPostView. bindPostView fills the header, body text, link, time, sender icon, like counts,
 * and either an image or a video, depending on the post's type and network. The WebView client is
 * created before binding because the video branch configures it. Pause and detach both release
 * resources, and resume sets the toolbar again.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;

import com.biz.dataManagement.DataManager.SessionHolder;
import com.paptap.pt429723.R;
import devTools.AppUtils;
import devTools.ImageLoader;

public class PostFragment extends BaseFragment {

    /**
     * Every key read here is expected to be present, since values are trimmed or compared with no
     * null check. A missing key would throw on the first trim or equals.
     */
    HashMap<String, String> postData;
    /**
     * bindPostView sets its videoEnabled flag before attaching it, and only for video posts.
     */
    BaseFragment.PostWebViewClient webViewClient;

    public PostFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.layout_social_post, container, false);

        this.activity = (Activity) rootView.getContext();
        this.layoutInflater = inflater;
        imageLoader = new ImageLoader(activity);

        initViews();

        // getArguments() and the cast assume a Bundle holding a HashMap under this key before the
        // fragment is shown.
        postData = (HashMap<String, String>) getArguments().getSerializable("post_data");
        setLoading(false);
        setupToolbar();;
        // Must exist before bindPostView, which reads it in the video branch.
        webViewClient = new BaseFragment.PostWebViewClient();
        bindPostView();

        return rootView;
    }

    /**
     * Fills every view from postData in one pass. The body joins caption, description and message,
     * skips empty parts, and puts <br> only between non-empty ones. For example, caption "Hi" and
     * message "Bye" give "Hi<br>Bye".
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void bindPostView(){
        String type = postData.get("type");
        ImageView imageView = (ImageView) rootView.findViewById(R.id.postBigImage);
        TextView caption = (TextView) rootView.findViewById(R.id.postBigHeader);
        webView = (WebView) rootView.findViewById(R.id.webViewPost);
        webView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        String str = "";

        if(!postData.get("caption").trim().equals(""))
            str = String.format("%s%s", str, postData.get("caption").trim());
        if(!postData.get("description").trim().equals(""))
            str = String.format("%s%s%s", str, str.equals("") ? "" : "<br>", postData.get("description").trim());
        if(!postData.get("message").trim().equals(""))
            str = String.format("%s%s%s", str, str.equals("") ? "" : "<br>", postData.get("message").trim());

        // From API 24 the flag-taking Html.fromHtml is used with legacy mode; older releases only
        // have the one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Each backslash-escaped single or double quote becomes a plain quote first, so a
            // stored It\'s shows as It's.
            caption.setText(Html.fromHtml(str.replaceAll("\\\\'","'").replaceAll("\\\\\"","\""), Html.FROM_HTML_MODE_LEGACY));
        }else
        {
            caption.setText(Html.fromHtml(str.replaceAll("\\\\'","'").replaceAll("\\\\\"","\"")));
        }
        caption.setTextColor(Color.parseColor(SessionHolder.session.getTextColor()));
        // The header shows the post's name, replaced by its story text whenever story is
        // non-empty.
        String message = String.format("%s", postData.get("name").trim().replaceAll("\\\\'","'").replaceAll("\\\\\"","\""));
        if(!postData.get("story").equals(""))
            message = String.format("%s", postData.get("story").trim().replaceAll("\\\\'","'").replaceAll("\\\\\"","\""));

        TextView name = (TextView)rootView.findViewById(R.id.postHeader);
        name.setText(message);
        name.setTextColor(Color.parseColor(SessionHolder.session.getTextColor()));
        TextView linkName = (TextView)rootView.findViewById(R.id.postLink);
        // The link row appears for link-type posts, or for Twitter and Yelp posts with any
        // non-empty link. All other cases clear its text and hide it.
        if(postData.get("type").trim().equals("link") || (!postData.get("link").trim().equals("") && (postData.get("network").equals("twitter") || postData.get("network").equals("yelp"))))
        {
            linkName.setText(postData.get("link").trim());
            linkName.setTextColor(Color.parseColor(SessionHolder.session.getAccentColor()));
            linkName.setPaintFlags(linkName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            linkName.setTag(postData.get("link").trim());
            linkName.setVisibility(View.VISIBLE);
            linkName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String linkHref = v.getTag().toString();
                    if(linkHref != null){
                        if(!linkHref.startsWith("http://") && !linkHref.startsWith("https://"))
                            linkHref = String.format("http://%s", linkHref);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkHref));
                        activity.startActivity(i);
                    }
                }
            });
        }
        else{
            linkName.setText("");
            linkName.setVisibility(View.GONE);
        }

        LinearLayout sep2 = (LinearLayout) rootView.findViewById(R.id.vSaparetor2);
        LinearLayout sep1 = (LinearLayout) rootView.findViewById(R.id.vSaparetor1);
        sep2.setBackgroundColor(AppUtils.getFadedColor(SessionHolder.session.getTextColor()));
        sep1.setBackgroundColor(AppUtils.getFadedColor(SessionHolder.session.getTextColor()));
        TextView updateDate = (TextView)rootView.findViewById(R.id.postTime);
        updateDate.setTextColor(AppUtils.getFadedColor(SessionHolder.session.getTextColor()));
        // created_time holds seconds, so it is scaled to milliseconds for getTimeAgo; for example,
        // 90 becomes 90000. An empty value leaves the time text untouched.
        if(!postData.get("created_time").equals(""))
        {
            long time = Long.valueOf(postData.get("created_time")) * 1000L;
            updateDate.setText(AppUtils.getTimeAgo(time, (new Date()).getTime()));
        }

        ImageView icon = (ImageView) rootView.findViewById(R.id.postIcon);
        // For Facebook, the sender id is appended, with /picture, to the base that serviceUrl
        // returns for facebookUrl (the Graph host is passed as its second argument). Other
        // networks use fromid itself as the image URL. Icons load at 26 by 26.
        if(!postData.get("fromid").trim().equals(""))
        {
            switch (postData.get("network")) {
                case "facebook":
                    imageLoader.loadImageResized(String.format("%s/%s/picture", devTools.PaptapApi.serviceUrl("facebookUrl", "https://graph.facebook.com"), postData.get("fromid")), activity, icon, 26, 26);
                    break;
                default:
                    imageLoader.loadImageResized(postData.get("fromid"), activity, icon, 26, 26);
                    break;
            }
        }


        TextView likes = (TextView) rootView.findViewById(R.id.fbLikes);
        likes.setTextColor(AppUtils.getFadedColor(SessionHolder.session.getTextColor()));

        TextView tweetLikes = (TextView) rootView.findViewById(R.id.tweetLikes);
        tweetLikes.setTextColor(AppUtils.getFadedColor(SessionHolder.session.getTextColor()));

        // Facebook, Instagram, Google Plus and Yelp show likesCount as "N Likes", and Yelp also
        // shows its rating image. Any other network leaves the likes text unset.
        switch (postData.get("network")){
            case "facebook":
                likes.setText(String.format("%s Likes", postData.get("likesCount")));
                break;
            case "instagram":
                likes.setText(String.format("%s Likes", postData.get("likesCount")));
                break;
            case "googleplus":
                likes.setText(String.format("%s Likes", postData.get("likesCount")));
                break;
            case "yelp":
                ImageView yelpLike = (ImageView) rootView.findViewById(R.id.yelpLikeImg);
                yelpLike.setVisibility(View.VISIBLE);
                imageLoader.loadImageResized(postData.get("rateimg"), activity, yelpLike, 166, Math.round(30));
                likes.setText(String.format("%s Likes", postData.get("likesCount")));
                break;
            // Twitter hides the likes row and shows the retweet count instead. Each count turns
            // accent-coloured when its flag (selfTweet for retweets, selfLike for likes) is "yes";
            // otherwise it stays faded.
            case "twitter":
                tweetLikes.setVisibility(View.VISIBLE);
                int color1 = AppUtils.getFadedColor(SessionHolder.session.getTextColor());
                int color2 = AppUtils.getFadedColor(SessionHolder.session.getTextColor());

                if(postData.get("selfTweet").equals("yes"))
                    color1 = Color.parseColor(SessionHolder.session.getAccentColor());

                if(postData.get("selfLike").equals("yes"))
                    color2 = Color.parseColor(SessionHolder.session.getAccentColor());

                likes.setVisibility(View.GONE);
                likes.setText(String.format("%s Likes", postData.get("likesCount")));
                likes.setTextColor(color2);
                tweetLikes.setText(String.format("%s Retweets ", postData.get("tweetCount")));
                tweetLikes.setTextColor(color1);
                break;
        }

        // Only the video and photo types get media; any other type leaves both the image and the
        // WebView hidden.
        switch (type)
        {
            case "video":
                // A video needs status_type added_video and a non-empty source. Only then is the
                // WebView shown, with a chrome client, the shared client and JavaScript enabled.
                if(postData.get("status_type").trim().equals("added_video") && !postData.get("videoSource").trim().equals("")) {
                    webView.setVisibility(View.VISIBLE);
                    WebChromeClient client = new WebChromeClient();
                    webView.setWebChromeClient(client);
                    webViewClient.videoEnabled = true;
                    webView.setWebViewClient(webViewClient);
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

                    // A source containing youtube, in any letter case, is opened outside this
                    // screen by its video id instead of loading into the WebView.
                    if(postData.get("videoSource").toLowerCase().contains("youtube"))
                    {
                        String vId = AppUtils.getYoutubeVideoId(postData.get("videoSource").trim());
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + vId));
                            // If no installed app handles the vnd.youtube scheme, the web watch
                            // address is used instead; otherwise the id is also passed as the
                            // VIDEO_ID extra. Any exception shows an error toast.
                            if (activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + vId));
                            } else {
                                intent.putExtra("VIDEO_ID", vId);
                            }
                            activity.startActivity(intent);
                        }catch (Exception ex)
                        {
                            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),activity.getResources().getString(R.string.menu_label_77), "error", 0, true);
                        }
                    }else
                    {
                        String videoCode;

                        // the source is escaped so it cannot break out of the src attribute
                        videoCode = String.format("<body style=\"background-color: #000000;\"><video controls autoplay name=\"media\" style=\"width:100%%; background-color: #000000;\"><source src=\"%s\" type=\"video/mp4\"></video></body>", TextUtils.htmlEncode(postData.get("videoSource").trim()));
                        // Other sources play in an inline HTML5 video tag. The %% in the template
                        // yields a literal percent sign for the width.
                        webView.loadDataWithBaseURL(null,videoCode, "text/html", "UTF-8", null);
                    }
                }
                break;
            // Photos show only when mediaUrlString is non-empty. The image view was hidden and
            // cleared at the start, so an earlier image never lingers.
            case "photo":
                if(!postData.get("mediaUrlString").trim().equals(""))
                {
                    imageView.setVisibility(View.VISIBLE);
                    imageLoader.loadImage(postData.get("mediaUrlString").trim(), activity, imageView);
                }
                break;

        }
        ((BizBaseActivity) getActivity()).hideProgress();

    }

    /**
     * releaseResources is called both on pause and on detach, so it runs twice when a resumed
     * fragment is torn down.
     */
    @Override
    public void onDetach() {
        releaseResources();
        super.onDetach();
    }

    /**
     * The toolbar is set again on each resume, after it was first set during onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
    }

    @Override
    public void onPause() {
        releaseResources();
        super.onPause();
    }
}
