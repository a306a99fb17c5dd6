/*
 * Shows a four-page help screen in a ViewPager, with previous and next image buttons and an
 * "n/total" page counter. SectionsPagerAdapter makes one PlaceholderFragment per page and passes a
 * 1-based section number in its arguments. Each fragment picks its Korean title, help text and
 * image from that number. Page changes go through one OnPageChangeListener, which updates the
 * counter and enables or disables the buttons. The button clicks only move the pager, and the
 * listener then does the rest.
 */
package com.calralix.battery;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calralix.battery.global.GLog;
import com.calralix.gnetbattery.R;

public class HelpActivity extends AppCompatActivity {

  /**
   * The {@link android.support.v4.view.PagerAdapter} that will provide
   * fragments for each of the sections. We use a
   * {@link FragmentPagerAdapter} derivative, which will keep every
   * loaded fragment in memory. If this becomes too memory intensive, it
   * may be best to switch to a {@link android.support.v4.app.FragmentStatePagerAdapter}.
   */
  private SectionsPagerAdapter mSectionsPagerAdapter;

  /**
   * The {@link ViewPager} that will host the section contents.
   */
  private ViewPager mViewPager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);

    if (getSupportActionBar() != null) {
    }
    if (getActionBar() != null) {
    }
    // Create the adapter that will return a fragment for each of the
    // primary sections of the activity.
    mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

    // Set up the ViewPager with the sections adapter.
    mViewPager = (ViewPager) findViewById(R.id.container);
    mViewPager.setAdapter(mSectionsPagerAdapter);


    getLayoutInflater().inflate(R.layout.fragment_help, null);

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
      }
    }, 1000);


    final ImageView btn_foward = (ImageView) findViewById(R.id.forward_btn);
    final ImageView btn_back = (ImageView) findViewById(R.id.back_btn);
    final TextView indexText = (TextView) findViewById(R.id.textIndex);
    if (indexText != null) {
      // onPageSelected is not called for the first page shown, so the counter starts as "1/4"
      // here.
      indexText.setText(String.format("%d/%d", 1, mSectionsPagerAdapter.getCount()));
    }
    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // For position 3 this shows "4/4", enables back (3 > 0) and disables forward (3 is not
        // below 4 - 1).
        indexText.setText(String.format("%d/%d", position + 1, mSectionsPagerAdapter.getCount()));
        if (position > 0) {
          btn_back.setEnabled(true);
        } else {
          btn_back.setEnabled(false);
        }
        if (position < mSectionsPagerAdapter.getCount() - 1) {
          btn_foward.setEnabled(true);
        } else {
          btn_foward.setEnabled(false);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    // Sets the starting button states, since the listener only reacts to later changes. At item 0,
    // forward is enabled and back is disabled.
    if (btn_foward != null) {
      if (mViewPager.getCurrentItem() < mSectionsPagerAdapter.getCount() - 1) {
        btn_foward.setEnabled(true);
      } else {
        btn_foward.setEnabled(false);
      }
      btn_foward.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int currentItem = mViewPager.getCurrentItem();
          GLog.d("btnforward", "clieck");
          // Any in-range page moves forward one. On the last page the request is for index 4, and
          // ViewPager clamps it to the last item. The else branch, which jumps to the first page,
          // runs only if the current item is outside 0..count-1.
          if (currentItem >= 0 && currentItem < mSectionsPagerAdapter.getCount()) {
            mViewPager.setCurrentItem(currentItem + 1, true);
          } else {
            mViewPager.setCurrentItem(0, true);
          }
        }
      });
    } else {
      GLog.e("PlaceHolder", "btnforward NULL");
    }
    if (btn_back != null) {
      if (mViewPager.getCurrentItem() > 0) {
        btn_back.setEnabled(true);
      } else {
        btn_back.setEnabled(false);
      }
      btn_back.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int currentItem = mViewPager.getCurrentItem();
          GLog.d("btnBack", "clieck");
          // On the first page a back press stays at item 0 instead of moving to -1.
          if (currentItem > 0) {
            mViewPager.setCurrentItem(currentItem - 1, true);
          } else {
            mViewPager.setCurrentItem(0, true);
          }
        }
      });
    } else {
      GLog.e("PlaceHolder", "btnBack NULL");
    }
    // The button only shows a fixed Snackbar message and does not change the help pages.
    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    if (fab != null) {
      fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                  .setAction("Action", null).show();
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returns true without inflating anything, so the options menu has no items of its own.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      // The settings item is consumed here without any further action.
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
   * one of the sections/tabs/pages.
   */
  public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // getItem is called to instantiate the fragment for the given page.
      // Return a PlaceholderFragment (defined as a static inner class below).
      PlaceholderFragment frag = PlaceholderFragment.newInstance(position + 1);
      // These public fields are set only on fragments this method creates. A fragment that the
      // system recreates from saved state gets only its arguments Bundle, so count and index
      // return to 0 on that copy.
      frag.count = getCount();
      frag.index = position;
      return frag;
    }

    /**
     * This one value bounds the pager, the counter text and both button checks.
     */
    @Override
    public int getCount() {
      // Show 4 total pages.
      return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Uses 0-based positions, unlike the fragment's own getPageTitle, which takes the 1-based
      // section number. A position outside 0..3 gives null.
      String tabltle = null;
      switch (position) {
        case 0:
          tabltle = "1. 접속 방법 및 버튼 조작 안내";
          break;
        case 1:
          tabltle = "2. 검색 및 접속 안내";
          break;
        case 2:
          tabltle = "3. 설정 안내";
          break;
        case 3:
          tabltle = "4. 자주 물어보는 사항 안내";
          break;
      }

      return tabltle;
    }
  }

  /*a placeholder fragment containing a simple view.*/
  public static class PlaceholderFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Filled in by SectionsPagerAdapter.getItem and not kept in the arguments Bundle.
     */
    public int count = 0;
    public int index = 0;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PlaceholderFragment newInstance(int sectionNumber) {
      // The section number goes into the arguments so it survives the fragment being recreated,
      // unlike the public fields.
      PlaceholderFragment fragment = new PlaceholderFragment();
      Bundle args = new Bundle();
      args.putInt(ARG_SECTION_NUMBER, sectionNumber);
      fragment.setArguments(args);
      return fragment;
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment from saved state.
     */
    public PlaceholderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_help, container,
                                false);
      TextView textView = (TextView) rootView.findViewById(R.id.section_label);
      // The section number is 1-based: pager position 0 becomes section 1 and the title "1. ...".
      textView.setText(getPageTitle(getArguments().getInt(ARG_SECTION_NUMBER)));

      TextView textInfo = (TextView) rootView.findViewById(R.id.textInfo);
      textInfo.setText(getPageText(getArguments().getInt(ARG_SECTION_NUMBER)));

      final ImageView imageView1 = (ImageView) rootView.findViewById(R.id.image1);
      // Sections 1 to 3 show an image; section 4 (the FAQ page) hides it, and the switch below
      // sets no image for it.
      if (getArguments().getInt(ARG_SECTION_NUMBER) <= 3) {
        imageView1.setVisibility(View.VISIBLE);
      } else {
        imageView1.setVisibility(View.GONE);
      }
      switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
        case 1:
          imageView1.setImageResource(R.drawable.img_help01);
          break;
        case 2:
          imageView1.setImageResource(R.drawable.img_help04);
          break;
        case 3:
          imageView1.setImageResource(R.drawable.battery_setting_cap);
          break;
        default:
          break;
      }
      return rootView;
    }

    /**
     * Same titles as the adapter's method, but keyed by the 1-based section number. Anything
     * outside 1..4 gives null.
     */
    public CharSequence getPageTitle(int position) {
      String tabltle = null;
      switch (position) {
        case 1:
          tabltle = "1. 접속 방법 및 버튼 조작 안내";
          break;
        case 2:
          tabltle = "2. 검색 및 접속 안내";
          break;
        case 3:
          tabltle = "3. 설정 안내";
          break;
        case 4:
          tabltle = "4. 자주 물어보는 사항 안내";
          break;
      }

      return tabltle;
    }

    /**
     * Help body text for sections 1 to 4, using the same 1-based numbering as getPageTitle. Any
     * other value gives null.
     */
    public CharSequence getPageText(int posision) {
      String tabltle = null;
      switch (posision) {
        case 1:
          tabltle = "블루투스 페어링 및 접속은 1대만 가능합니다.\n" +
                            "최초 페어링 시 버튼을 짧게 누르면 부저음이 짧게 2회 울리게 됩니다, 검색이 되지 않을 때 눌러 주세요\n" +
                            "페어링 정보를 삭제할땐 버튼을 3초이상 누르면 부저음이 5회이상 울리게 됩니다. 이후 버튼을 한번 누르면 검색할 수 있습니다.";
          break;
        case 2:
          tabltle = "메인화면 좌측 하단의 버튼을 누르면 검색창이 보이게 됩니다.\n" +
                            "접속을 원하는 배터리를 선택해 주세요. 재접속을 할 땐 하단 우측 버튼을 누르면 됩니다.";
          break;
        case 3:
          tabltle = "충전 방식 : 보조 배터리의 충전 방식을 설정\n" +
                            "LBP : 보조배터리의 입력 전원(차량배터리)의 방전을 막기 위해 설정된 전압값 이하로 내려가면 보조배터리의 충전을 중지 합니다.\n" +
                            "Usb 충전 사용 : Usb단자의 충전을 활성화/비활성화\n" +
                            "배터리 점검 : 보조배터리의 상태를 체크합니다.";
          break;
        case 4:
          tabltle = "1. 검색이 안될 때 .\n" +
                            "버튼을 짧게 눌러(부저음 1회 발생) 페어링모드가 실행이 되지 않을 때가 있습니다.\n" +
                            "이미 페어링모드가 실행 중 이거나 페어링된 스마트폰의 정보가 있을 땐 페어링모드가 활성화 되지 않습니다. 3초이상 버튼을 눌러 초기화를 시킨 후 꼭 버튼을 한번 더 눌러 페어링 모드를 활성화 시켜 주십시오.\n" +
                            "2. 버튼을 길게 눌러 초기화 진행 후 접속이 안될 때.\n" +
                            "초기화가 진행이 된 후 버튼을 한번 눌러 페어링모드로 진입을 해야만 접속이 가능합니다, 초기화를 한 후 접속을 할 땐 꼭 검색버튼을 눌러 접속을 해 주십시오.\n";
          break;
      }
      return tabltle;
    }
  }
}
