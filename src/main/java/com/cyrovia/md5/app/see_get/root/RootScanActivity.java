/*
 * Builds a tabbed pager with one tab per entity from SettingsStore's entity list. Each page is a
 * RootSeeFragment created from that entity's entry. onCreate fills tabItems first, then adds one
 * tab per item. The pager adapter reads its page count back from the tab count, so tabs, pages and
 * tabItems share one index. The options menu opens a web page, an app list or a downloads screen,
 * or goes back.
 */
package com.cyrovia.md5.app.see_get.root;

import app.core.StringDecoder;
import app.history.model.ResourceEntry;
import app.util2.Constants;
import app.util2.SettingsStore;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cyrovia.md0.R;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.app.MyDownActivity;
import com.cyrovia.md5.app.vcache.AppListActivity;
import com.cyrovia.md5.app.videoeditor.BaseActivity;
import com.cyrovia.md5.model.AliNative;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import java.util.ArrayList;
import java.util.List;

public class RootScanActivity extends BaseActivity {

  public TabLayout tabLayout;
  public List<ResourceEntry> tabItems;
  public SectionsPagerAdapter sectionsPagerAdapter;
  public ViewPager viewPager;


  public RootScanActivity() {
    // Filled in onCreate before the adapter exists. The adapter indexes it by page position, so it
    // must hold one entry per tab, in tab order.
    tabItems = new ArrayList<>();

  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout comes from AliNative by name at run time. The findViewById calls below rely on it
    // containing toolbar, tabs and container views.
    setContentView(new AliNative().getLayout(StringDecoder.decode(new byte[] {

      }, new byte[] {

      })));

    initTitle(StringDecoder.decode(new byte[] {

      }, new byte[] {

      }));

    List<SimpleEntity> entities = new SettingsStore().getEntityList();
    // With a null or empty list no tabs are added, getCount returns 0 and the pager stays empty.
    if (entities != null && entities.size() > 0) {
      for (SimpleEntity entity : entities) {
        // Each entry pairs the entity title with its link passed through String.format.
        tabItems.add(new ResourceEntry(entity.getTitle(), String.format(StringDecoder.decode(
          new byte[] {

          }, new byte[] {

          }), entity.getLink())));
      }
    }

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    tabLayout = (TabLayout) findViewById(R.id.tabs);
    // Adding tabs in tabItems order lets getItem use one position for both.
    for (ResourceEntry item : tabItems) {
      TabLayout.Tab tab = tabLayout.newTab();
      tabLayout.addTab(tab.setText(item.text));
    }
    sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
    viewPager = (ViewPager) findViewById(R.id.container);
    viewPager.setAdapter(sectionsPagerAdapter);
    // These two listeners keep pager and tabs in step both ways: swiping selects the tab, and
    // tapping a tab moves the pager.
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
      @Override public void onTabSelected(TabLayout.Tab tab) {
        super.onTabSelected(tab);
      }
    });
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_scan_video, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Each handled item returns true so the menu event stops here. Unmatched ids fall through to
    // the base class.
    if (id == R.id.action_settings) {
      Intent intent = new Intent(this, WebviewActivity.class);
      intent.putExtra(StringDecoder.decode(new byte[] {

        }, new byte[] {

        }), StringDecoder.decode(new byte[] {

        }, new byte[] {

        }));
      intent.putExtra(StringDecoder.decode(new byte[] {

        }, new byte[] {

        }), Constants.textNn);
      startActivity(intent);
      return true;
    } else if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    } else if (item.getItemId() == R.id.action_applist) {
      Intent intent = new Intent(this, AppListActivity.class);
      startActivity(intent);
      return true;
    } else if (item.getItemId() == R.id.action_down) {
      Intent intent = new Intent(this, MyDownActivity.class);
      intent.putExtra(StringDecoder.decode(new byte[] {

        }, new byte[] {

        }), StringDecoder.decode(new byte[] {

        }, new byte[] {

        }));
      startActivity(intent);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * Pairs the tab title at this position with the tabItems label at the same index.
     */
    @Override public Fragment getItem(int position) {
      String name = tabLayout.getTabAt(position).getText().toString();
      return RootSeeFragment.newInstance(tabItems.get(position).label, name);
    }

    /**
     * Equals tabItems.size() once onCreate has run.
     */
    @Override public int getCount() {
      return tabLayout.getTabCount();
    }
  }
}
