/*
 * Hosts a web view that loads a fixed start page, watches what it loads, and returns one piece of
 * text from the page to the caller. shouldInterceptRequest stores a query parameter from matching
 * requests in parsedValue. onPause may flag a dialog for onResume, and that dialog can load a
 * configured URL template filled with parsedValue. A page start that matches a pattern and a
 * configured keyword sets needsRedirect, and the next page finish starts a 250 ms poll that runs a
 * script in the page. showSource parses HTML handed to the registered interface and either shows a
 * closing dialog or returns the extracted text as the activity result.
 */
package com.cyrovia.md5.app;

import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.util.ToastUtils;
import app.util2.SettingsStore;
import app.util2.Constants;
import app.util2.SignatureChecker;
import app.util.LoadingDialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;

import us.codecraft.xsoup.Xsoup;

import java.util.concurrent.TimeUnit;

public class PageWebActivity extends BaseMvpActivity {
    /**
     * Owns the WebView built in initView; its web lifecycle is ended in onDestroy.
     */
    public AgentWeb agentWeb;
    public WebView webView;
    /**
     * Set by onPageStarted or by the dialog's positive button and cleared by the next
     * onPageFinished that starts the poll.
     */
    public boolean needsRedirect;
    public final static String logTag = StringDecoder.decode(new byte[]{
 35,28,-25,-9,-103,-107,13,100,-66,-20,-92,-115,29,63,-31,-127
    }, new byte[]{
 -62,116,-109,-109,-44,-25,98,6
    });
    /**
     * Last value read from an intercepted request's query string; stays null until a matching
     * request arrives.
     */
    public String parsedValue;
    /**
     * Recorded only in onPause and used there just for logging.
     */
    public String currentUrl;
    public ProgressDialog progressDialog;
    public AlertDialog alertDialog;
    /**
     * Set in onPause and cleared in onResume before the dialog is shown, so each pause yields at
     * most one dialog.
     */
    public boolean showDialogOnResume = false;
    /**
     * Assigned in doOnSubscribe and never reset to null, so once a poll has started,
     * onPageFinished never starts another one for this activity.
     */
    public Disposable delayDisposable;
    public WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SignatureChecker.logError(StringDecoder.decode(new byte[]{
 -84,115,123,-76,-71,15,31,-67,36,26
                        }, new byte[]{
 77,30,100,-44,-44,92,120,-43
                        }),
                    StringDecoder.decode(new byte[]{
 -104,-99,65,-19,-100,-125,-96
                        }, new byte[]{
 -14,-2,52,-107,-1,-10
                        }) + url);
            // Same key and default as the template read in showResumeDialog, so the keyword
            // checked here is that configured value.
            String startStr = SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{
 -112,106,-58,-76,-75,117,-18,-20,-29,-87,-102,64
                    }, new byte[]{
 -42,3,-76,-26,-1,13,-115,-117
                    }), StringDecoder.decode(new byte[]{
 -25,-16,19,-5,93,-88,-76,10,-47,-51,-80,1,-12,-52,122,-28,-111,89,75,-74,-77,-65,47,-2,-95,95,1,65,-9,-100
                    }, new byte[]{
 -125,-110,113,-103,45,-54,-57,100
                    }));
            // 跳转地址中包含这个关键字就触发

            if (url.matches(StringDecoder.decode(new byte[]{
 36,-71,-44,23,25,-17,-22,-59,32,-37,-103,-57,56
                    }, new byte[]{
 92,-22,-88,117,76,-94,-98,-110
                    })) && url.contains(startStr)) {
                needsRedirect = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            SignatureChecker.logInfo(StringDecoder.decode(new byte[]{
 109,-30,37,37,119,-100,83,-11,17,-57,86,16
                    }, new byte[]{
 3,-96,78,72,31,-108,118,-104
                    }),
                    StringDecoder.decode(new byte[]{
 4,-67,37,-120,100,-59
                        }, new byte[]{
 -118,96,113,-71,72,-53,127,-102
                        }) + url +
                    StringDecoder.decode(new byte[]{
 -37,-9,-103,-38
                        }, new byte[]{
 -97,-99,-32,-69,-74,-97,-10,91
                        }));
            // Both conditions are needed: needsRedirect limits the poll to pages reached after a
            // flagged start, and the null check limits it to one poll per activity.
            if (delayDisposable == null && needsRedirect) {
                needsRedirect = false;
                // Emits 0, 1, 2, … every 250 ms. Ticks are timed on the io scheduler but observed
                // on the main thread, so evaluateJavascript runs on the UI thread as WebView
                // requires.
                Observable.interval(250, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(d -> delayDisposable = d)
                        .subscribe(count -> {
                            Log.w(StringDecoder.decode(new byte[]{
 -29,75,-80,-86,-92,-109,-7,-78,-80,9,-103
                                            }, new byte[]{
 107,53,64,71,115,41,-109,-12
                                            }),
                                    StringDecoder.decode(new byte[]{
 19,22,-2,93,90,25,60,-4,-72,-15
                                                }, new byte[]{
 -79,-104,105,-23,81,-17,0} ) + count);

                            // Tick 50 arrives about 12.75 s after subscription. The script still
                            // runs on that tick because disposing happens earlier in the same
                            // callback.
                            if (count >= 50 && delayDisposable != null) {
                                //取消订阅
                                delayDisposable.dispose();
                            }

                            // The script's return value is ignored; results arrive only through
                            // the interface registered in initView.
                            view.evaluateJavascript(StringDecoder.decode(new byte[] {
 30,-123,87,-61,104,58,18,83,-65,-36,64,15,-44,-106,78,2,-11,77,-98,96,6,-56,-52,86,105,-47,106,-52,52,112,-47,-116
                                    }, new byte[] {
 -117,-6,57,-113,-1,-58,-117,36
                                    }),
                                    value -> {
                            });
                        }, e -> e.printStackTrace());
            }

        }

        @Override
        @RequiresApi(api = 21)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            // WebView calls this off the UI thread for every resource request; here it only
            // observes and never replaces a response.
            Uri uri = request.getUrl();
            SignatureChecker.logError(StringDecoder.decode(new byte[]{
 104,-22,-9,41,100,-59,71,-112,-26,-2,90,-112,92
                        }, new byte[]{
 5,-120,-108,70,52,-94,40,-30
                        }),
                    StringDecoder.decode(new byte[]{
 7,-50,-71,91,-71,-48,-99,105,8,-39,-27
                        }, new byte[]{
 -116,-13,11,43,10,-25,-29,28
                        }) + uri +
                        StringDecoder.decode(new byte[]{
 11,-14,44,66,-11,90,122,-92,-3,-28,-86,88,-55,-121,79
                        }, new byte[]{
 -52,-54,72,39,10,52,31,-66
                        }) + request.getMethod());
            // Only URLs containing a decoded fragment are examined.
            if (uri.toString().contains(StringDecoder.decode(new byte[]{
 11,-70,-91,90,63,-30,-1,49
                    }, new byte[]{
 77,-103,-119,45,23,-120,-31,-38
                    }))) {
                // Checking the name first keeps the previous parsedValue when the parameter is
                // absent. A present but empty parameter stores an empty string.
                if (uri.getQueryParameterNames().contains(
                        StringDecoder.decode(new byte[]{
 -93,-75,-2,-82,57,-94,22,-4,-14
                            }, new byte[]{
 -22,-37,-98,-34,118,-82,101,-103
                            }))) {
                    parsedValue = uri.getQueryParameter(StringDecoder.decode(new byte[]{
 42,-103,-37,-59,107,74,-87,-7,-14
                            }, new byte[]{
 -68,-18,-116,-87,76,-14,-62,-104
                            }));
                }
            }
            // Returning the default lets the request load unchanged.
            return super.shouldInterceptRequest(view, request);
        }
    };
    /**
     * Progress updates are ignored.
     */
    public WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_page_web;
    }

    @Override
    public BasePresenter createPresenter() {
        // No presenter; all logic lives in this activity.
        return null;
    }

    @Override
    public void initData() {
        initTitle(StringDecoder.decode(new byte[]{
 111,31,123,-52,8,45,-62,19,-36,43,-105,-34,30,-58,122,22,55
                    }, new byte[]{
 19,110,-22,-83,120,91,-11,95
                    }));
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        LinearLayout root = findViewById(R.id.root);
        // Attaches the web view to root at full width and height (-1 is MATCH_PARENT), installs
        // both clients and starts loading Constants.pageWebUrl.
        agentWeb = AgentWeb.with(this).setAgentWebParent(root, new LinearLayout.LayoutParams(-1, -1))
                .closeIndicator()
                .setWebChromeClient(chromeClient)
                .setWebViewClient(webViewClient)
                .createAgentWeb()
                .ready()
                .go(Constants.pageWebUrl);
        webView = agentWeb.getWebCreator().getWebView();
        webView.getSettings().setJavaScriptEnabled(true);//打开js支持
        // Exposes InJavaScriptLocalObj to page scripts under a decoded name.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{
 -52,38,11,-53,78
                }, new byte[]{
 -96,67,102,-96,59,104,-42,83
                }));//给js对象命名

    }

    @Override
    public void onDestroy() {
        // Web lifecycle and dialogs are torn down here; disposing the poll afterwards stops
        // further ticks from running scripts on the destroyed view.
        agentWeb.getWebLifeCycle().onDestroy();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
        LoadingDialog.dismissDialog();
        if (delayDisposable != null) {
            delayDisposable.dispose();
        }
    }

    @Override
    public void onPause() {
        // webView.getUrl() can be null or empty before any page loads, hence the check.
        String url = webView.getUrl();
        if (!TextUtils.isEmpty(url)) {
            if (url.contains(StringDecoder.decode(new byte[]{
 -105,-87,-107,39,-76,13,-52,119,7,-48,-111
                        }, new byte[]{
 51,-52,-62,66,126,75,-90,32,110
                        }))) {
                // When the URL contains a decoded fragment and carries a decoded query parameter,
                // it is remembered and the dialog is deferred to the next onResume.
                Uri parsedUri = Uri.parse(url);
                if (parsedUri.getQueryParameterNames().
                        contains(StringDecoder.decode(new byte[]{
 -36,-79,-22,68,-32,-18,-50
                                    }, new byte[]{
 -82,-32,-127,49,-111,-121,-90,-18
                                    }))) {
                    currentUrl = url;
                    showDialogOnResume = true;
                    SignatureChecker.logDebug(logTag, StringDecoder.decode(new byte[]{
 19,29,124,-42,-52,6,125,-50,47,3
                                    }, new byte[]{
 -87,54,53,-89,-32,25,114,39
                                    }) + currentUrl +
                            StringDecoder.decode(new byte[]{
 75,-86,-43,-15,4,34
                                    }, new byte[]{
 -51,125,-9,-95,127,-98,19,112
                                    }) + parsedValue);
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, StringDecoder.decode(new byte[]{
 42,84,-60,57,-37,20,-108,-54,-17,36
                }, new byte[]{
 -90,-66,72,113,-33,4,-10,-85
                }));
        // Clearing the flag first prevents the dialog from reappearing on later resumes without a
        // new pause.
        if (showDialogOnResume) {
            showDialogOnResume = false;
            showResumeDialog();
        }
    }

    /**
     * Positive button loads the filled template and shows a blocking loader, negative only closes
     * the dialog, neutral finishes the activity.
     */
    public final void showResumeDialog() {
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{
 37,-127,-26,-46,127,-29,67,-23,110,37,-73,16,50,28
                }, new byte[]{
 75,-24,-109,-81,4,-105,-98,-119
                }) )
                .setMessage(StringDecoder.decode(new byte[]{
 -48,4,-64,-9,-42,-17,-27,-76,-31,-10,-12,72,-27,-38,36,-67,59,-48,27,53,-26,-14,-3,-47,-41,-21,-45,109,25,-17
                }, new byte[]{
 -119,10,98,-60,-16,-42,36,-62
                }))
                .setPositiveButton(StringDecoder.decode(new byte[]{
 -95,50,-55,-53,21,64,-127,-41,-58,94
                }, new byte[]{
 -36,18,-86,-85,80,49,71,71
                }), (dialog, which) -> {
                    String startStr = SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{
 -106,-18,109,-117,-8,-26,56,28,-41,76,-108,66
                            }, new byte[]{
 -8,-119,8,-31,-96,-86,93,105
                            }), StringDecoder.decode(new byte[]{
 -43,-119,91,45,66,36,50,-117,-113,57,-100,16,-46,97,-82,-35,-69,-33,45,114,-128,-30,120,-76,-66,35,93,70,-64,20
                            }, new byte[]{
 -80,-9,56,80,34,51,47,-18
                            }));

                    // startStr is used as a String.format template. A null parsedValue is
                    // formatted as the text "null", and a template without a specifier ignores the
                    // value.
                    webView.loadUrl(String.format(startStr, parsedValue));
                    // Re-arms the redirect flag, but onPageFinished starts a poll only if none has
                    // started yet.
                    needsRedirect = true;
                    progressDialog = LoadingDialog.showDialog(PageWebActivity.this, StringDecoder.decode(new byte[]{
 -97,-63,-59,64,120,114,-89
                            }, new byte[]{
 -13,-86,-84,47,25,7,-35,66
                            }));
                    // Not cancelable by back press; it is removed through
                    // LoadingDialog.dismissDialog in showSource or onDestroy.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                })
                .setNegativeButton(StringDecoder.decode(new byte[]{
 -37,-65,98,-16
                }, new byte[]{
 -88,-42,17,-118,-110,-62,-66,67
                }), (dialog, which) -> {

                })
                .setNeutralButton(StringDecoder.decode(new byte[]{
 -33,3,24,-117
                }, new byte[]{
 -78,106,125,-26,1,-73,3,-123
                }), (dialog, which) -> {
                    finish();
                })
                .show();
    }

    public final class InJavaScriptLocalObj {//定义JS需要调用的方法
        @JavascriptInterface

        public void showSource(String html) {
            // Xsoup applies an XPath expression to the HTML; get() gives the first match as a
            // string, or null when nothing matches, which isEmpty also covers.
            String joinDisturl = Xsoup.select(html, StringDecoder.decode(new byte[]{
 68,-52,9,-22,-123,-104,-65,48,-56,112,3,31,31,15,-62,-34,-82,110,-99,-14,26,-21,-110
                            }, new byte[]{
 39,-77,100,-112,-60,-87,-3,-64
                            })
            ).get();
            if (!TextUtils.isEmpty(joinDisturl)) {
                // A decoded marker in the first match selects the error path: loader closed, a
                // dialog whose button finishes the activity, and the poll stopped.
                if (joinDisturl.contains(StringDecoder.decode(new byte[]{
 -15,28,54,-115,96,54,-125,108,-67,25,-117,102
                                }, new byte[]{
 39,91,107,12,-42,62,8,8
                                }))) {
                    LoadingDialog.dismissDialog();
                    runOnUiThread(() -> new AlertDialog.Builder(PageWebActivity.this)
                            .setTitle(StringDecoder.decode(new byte[]{
 -45,-72,-89,90,22,-117,18,-103,41,110,44,-93,81,-18
                                            }, new byte[]{
 -65,-45,-55,57,38,-27,57,-10
                                            }))
                            .setMessage(StringDecoder.decode(new byte[]{
 -26,26,94,77,62,117,-17,120,1,-15,-22,14,-115,81,-98,-63,-128,70,-50,102,76,-17,-25,117,47,-8,-45,-59,-7,-23
                                            }, new byte[]{
 -80,-64,53,-6,71,6,-127,-90
                                            }))
                            .setPositiveButton(StringDecoder.decode(new byte[]{
 -27,-127,116,-65,120,5,-71,-47
                                                }, new byte[]{
 -55,101,-8,-66,24,117,118,-113
                                                }), (dialog, which) -> finish())
                            .show());
                    // Stops further script runs so the dialog is not shown again on later ticks.
                    delayDisposable.dispose();
                } else {
                    // Without the marker, a second XPath expression selects the text to return.
                    String videoJsonStr = Xsoup.select(html, StringDecoder.decode(new byte[]{
 -89,94,-44,58,36,-62,28,97,-82,27,-10,87
                                            }, new byte[]{
 -51,46,-75,86,64,-1,120,5
                                            })
                            ).get();

                    SignatureChecker.logDebug(StringDecoder.decode(new byte[]{
 -116,93,-28,24,-96,-120,-60,-24,-49,-118,27
                                        }, new byte[]{
 -44,6,-107,109,-63,-25,-93,-126
                                        }),
                            StringDecoder.decode(new byte[]{
 -109,-21,-45,-69,-72,-112,-21,46
                                        }, new byte[]{
 -30,-108,-91,-94,-75,-21,56,77
                                        }) + videoJsonStr);
                    if (!TextUtils.isEmpty(videoJsonStr)) {
                        LoadingDialog.dismissDialog();
                        // Strips a decoded substring and surrounding whitespace before the length
                        // check.
                        videoJsonStr = videoJsonStr.replace(StringDecoder.decode(new byte[]{
 -47,63,12,24,-13,-18
                                }, new byte[]{
 85,3,83,25,-89,-106,-98,0
                                }), "").trim();
                        // At least 6 characters are required. For example, "abcde" after trimming
                        // falls through to the toast and the poll keeps retrying on later ticks.
                        // On success the poll is stopped and the text is returned with RESULT_OK.
                        if (videoJsonStr.length() > 5 && delayDisposable != null) {
                            delayDisposable.dispose();
                            Intent intent = new Intent();
                            intent.putExtra(StringDecoder.decode(new byte[]{
 -98,-116,-34,-39,57
                                            }, new byte[]{
 36,-7,-126,-74,-105,-17,46,70
                                            }), videoJsonStr);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // Only a toast; the poll is left running, so the next tick tries
                            // again.
                            ToastUtils.showShort(StringDecoder.decode(new byte[]{
 -18,-4,100,-53,-41,0,47,-114,-18,101,-92,-18,-1,11,78,-76,-88,-64,91,-39,19,-75,91
                            }, new byte[]{
 92,-105,21,-66,-75,120,86,-20
                            }));
                        }

                    }

                }

            }

        }


    }
}
