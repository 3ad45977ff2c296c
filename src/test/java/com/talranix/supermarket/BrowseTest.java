/*
 * Robolectric tests that drive the home tab (HomePageFrameLayout) through its fragment pages
 * against the Backend from StandIn. They cover the stores of the customer's area, the catering and
 * shopping lists, a store page, goods details, favourites, the cart and buying now. Each test
 * signs a customer in and seeds tables by copying existing rows. It then opens the home page and
 * walks the screens with the private helpers, which read the page currently in R.id.mainView and
 * poll with StandIn.until. Assertions check both the views and the backend rows the app writes:
 * binder, cart, orders and orderline.
 */
package com.talranix.supermarket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.StandIn;
import com.talranix.alipay.PayActivity;
import com.talranix.mygridview.PullToRefreshView;
import com.talranix.mygridview.TotiPotentGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Backend;

/** Issue 8: the home stores and ads, catering and shopping, the store page, goods details and buying now. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * The backend the app talks to. Tests read and change its tables directly, both to seed data
	 * and to check what the app wrote.
	 */
	private Backend b;
	/**
	 * Set by openHome, or built directly in one test. page() and view() read its fragment manager,
	 * so it must be set before either is used.
	 */
	private HomePageFrameLayout home;

	/** Customer 13800000001 signed in as the sign-in screen does it (default address in area 1). */
	@Before
	public void signIn() throws Exception {
		b = StandIn.backend();
		StandIn.customerSignIn("13800000001");
		// Both the static MainActivity.bool and the file bool.b get the value 1, so code that
		// reads either sees the same value.
		MainActivity.bool = 1;
		StandIn.write("bool.b", "1");
	}

	@Test
	public void homeShowsTheDefaultAddressTheStoresOfItsAreaAndTurningAds() {
		openHome();
		assertEquals("上海市黄浦区南京东路100号", text(R.id.address_textview));
		assertEquals(Arrays.asList("赵六小馆", "钱七便利超市", "孙八面馆"), texts(list(R.id.company_listview), R.id.store_name_textview));
		assertEquals("配送时间：08:00-22:00", texts(list(R.id.company_listview), R.id.time_textview).get(0));
		ViewPager ads = (ViewPager) view(R.id.home_viewpager);
		// Three ads give three dot views. The last wait holds only once the pager has moved from
		// item 0 to item 1 with no touch.
		StandIn.until(() -> ads.getAdapter() != null && ads.getAdapter().getCount() == 3);
		assertEquals(3, ((LinearLayout) view(R.id.homepage_vp1_imgll)).getChildCount());
		StandIn.until(() -> ads.getCurrentItem() == 1);
	}

	@Test
	public void homeStoresComeSixteenAPage() {
		// Copies store m1 under new ids and sids until area 1 holds 18 stores, two more than the
		// first page of 16.
		for (int i = 0; b.where("store", "PQID", "1").size() < 18; i++) {
			Map<String, String> s = new LinkedHashMap<>(b.find("store", "sid", "m1"));
			s.put("id", b.nextId("store", "id"));
			s.put("sid", "x" + i);
			s.put("title", "分店" + i);
			b.insert("store", s);
		}
		HomePageActivity hp = (HomePageActivity) openHome();
		AdapterView<?> stores = list(R.id.company_listview);
		assertEquals(16, texts(stores, R.id.store_name_textview).size());
		// The second page brings the count to 18. A third call finds nothing more and only shows
		// the no-more toast, so 18 rows remain.
		hp.onLoadMore();
		StandIn.until(() -> texts(stores, R.id.store_name_textview).size() == 18);
		ShadowToast.reset();
		hp.onLoadMore();
		StandIn.until(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(18, texts(stores, R.id.store_name_textview).size());
		// A pull-down refresh reloads from the first page: 16 rows again, starting with the
		// original first store.
		pullDown(stores);
		StandIn.until(() -> texts(stores, R.id.store_name_textview).size() == 16);
		assertEquals("赵六小馆", texts(stores, R.id.store_name_textview).get(0));
	}

	@Test
	public void cateringListsRestaurantsByCategoryAndSortAndShoppingTheShops() {
		openHome();
		view(R.id.catering_textview).performClick();
		StandIn.until(() -> page() instanceof CateringActivity && stores().equals(Arrays.asList("赵六小馆", "孙八面馆")));
		assertEquals("美食餐饮", text(R.id.top_textview));
		// The sort popup uses the same classification_listview as the category popup, which is why
		// pick() reads dish_item rows from that list for both.
		view(R.id.sort).performClick();
		assertEquals(View.VISIBLE, view(R.id.window_relativelayout).getVisibility());
		pick("起送金额由低到高");
		StandIn.until(() -> stores().equals(Arrays.asList("孙八面馆", "赵六小馆")));
		view(R.id.all_dish).performClick();
		StandIn.until(() -> texts(list(R.id.classification_listview), R.id.dish_item)
				.equals(Arrays.asList("全部菜系", "家常菜", "面食", "烧烤")));
		pick("家常菜");
		StandIn.until(() -> stores().equals(Arrays.asList("赵六小馆")));
		assertEquals("家常菜", text(R.id.all_dish));

		// back() returns to the home page on the same activity. The shopping entry then lists the
		// one shop under its own title.
		back(HomePageActivity.class);
		view(R.id.shopping_textview).performClick();
		StandIn.until(() -> page() instanceof CateringActivity && stores().equals(Arrays.asList("钱七便利超市")));
		assertEquals("超市购物", text(R.id.top_textview));
	}

	@Test
	public void storePageShowsItsHeaderCategoriesGoodsSearchAndFavourite() {
		openHome();
		tapStore("赵六小馆");
		assertEquals("赵六小馆", text(R.id.store_textview));
		assertEquals("(正在营业)", text(R.id.open_state));
		assertEquals("营业时间：08:00-22:00", text(R.id.open_time));
		assertEquals("起送金额：20", text(R.id.up_to_the_amount));
		assertEquals("店铺地址：上海市黄浦区南京东路200号", text(R.id.store_address));
		assertEquals("配送费：5", text(R.id.psprice_tv));
		assertEquals(Arrays.asList("热菜", "凉菜", "饮品"), texts(list(R.id.classification_listview), R.id.classification_textview));
		assertEquals(Arrays.asList("红烧肉", "宫保鸡丁", "凉拌黄瓜", "酸梅汤"), goods());

		// Position 1 picks the second category, which leaves a single goods. The keyword search
		// after it filters the goods again.
		list(R.id.classification_listview).performItemClick(null, 1, 1);
		StandIn.until(() -> goods().equals(Arrays.asList("凉拌黄瓜")));
		view(R.id.search_imageview).performClick();
		assertEquals(View.VISIBLE, view(R.id.search_layout).getVisibility());
		EditText keyword = (EditText) view(R.id.search_m_edittext);
		keyword.setText("酸梅");
		// Sending IME_ACTION_SEARCH to the edit text runs the search the way the keyboard's search
		// key would.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandIn.until(() -> goods().equals(Arrays.asList("酸梅汤")));

		// Favouriting the store writes a binder row of kind 400 for m1 and turns the icon and the
		// word to their favoured look. Tapping the word undoes both.
		view(R.id.collect).performClick();
		StandIn.until(() -> favoured("400", "m1") && favouriteShown());
		view(R.id.collect_tv).performClick();
		StandIn.until(() -> !favoured("400", "m1") && !favouriteShown());
	}

	@Test
	public void storeGoodsComeSixteenAPage() {
		// Adds copies of goods g4 to store m1 until it holds 18 goods, so one footer refresh must
		// add exactly two to the first 16.
		for (int i = 0; b.where("goods", "SDID", "m1").size() < 18; i++) {
			Map<String, String> g = new LinkedHashMap<>(b.find("goods", "sid", "g4"));
			g.put("id", b.nextId("goods", "id"));
			g.put("sid", "y" + i);
			g.put("title", "饮品" + i);
			b.insert("goods", g);
		}
		openHome();
		tapStore("赵六小馆");
		StandIn.until(() -> goods().size() == 16);
		TotiPotentGridView grid = (TotiPotentGridView) view(R.id.dish_gridview);
		PullToRefreshView pull = (PullToRefreshView) grid.findViewById(R.id.main_pull_refresh_view);
		// The footer refresh runs inside redrawn, so the check of 18 below happens only after the
		// grid's adapter has reported a change.
		redrawn(grid.getGridView(), () -> grid.onFooterRefresh(pull));
		assertEquals(18, goods().size());
		ShadowToast.reset();
		grid.onFooterRefresh(pull);
		StandIn.until(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(18, goods().size());
		// Pulling down on the refresh view, not the grid, reloads the first page of 16.
		pullDown(pull);
		StandIn.until(() -> goods().size() == 16);
	}

	@Test
	public void goodsDetailShowsTheGoodsTogglesFavouriteAndAddsToTheCart() {
		// Makes sure goods g1 starts favoured by inserting a binder row of kind 500 when none
		// exists. The detail page must then show it favoured, and the first tap removes it.
		if (!favoured("500", "g1")) {
			Map<String, String> fav = new LinkedHashMap<>();
			fav.put("id", b.nextId("binder", "id"));
			fav.put("sid", "bd" + fav.get("id"));
			fav.put("UseType", "c1");
			fav.put("UseKind", "500");
			fav.put("AppType", "g1");
			b.insert("binder", fav);
		}
		// Records what is already in the cart, so the check below expects exactly one more
		// whatever earlier data put there.
		int inCart = cart("g1") == null ? 0 : Integer.parseInt(cart("g1").get("num"));
		openHome();
		tapStore("赵六小馆");
		tapGoods("红烧肉");
		// Goods g1 shows 10 in stock and a sale price of 28.0 beside a struck-through 32.0. is_up
		// stays hidden; it is shown for goods taken off sale, as a later test checks.
		assertEquals("剩余：10", text(R.id.surplus));
		assertEquals("单价：28.0", text(R.id.price));
		assertEquals("单价：32.0", text(R.id.cost_price_textview));
		assertTrue((((TextView) view(R.id.cost_price_textview)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("保鲜时间：30", text(R.id.pg_time));
		assertEquals("精选五花肉，小火慢炖，肥而不腻。", text(R.id.products_text));
		assertEquals(View.GONE, view(R.id.is_up).getVisibility());
		assertEquals("配送费：5", text(R.id.psprice_tv));

		StandIn.until(this::favouriteShown);
		view(R.id.collect).performClick();
		StandIn.until(() -> !favoured("500", "g1") && !favouriteShown());
		view(R.id.collect_tv).performClick();
		StandIn.until(() -> favoured("500", "g1") && favouriteShown());

		ShadowToast.reset();
		view(R.id.shopping_cart).performClick();
		StandIn.until(() -> "成功加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> row = cart("g1");
		// The cart row ties goods 1 to the new count, store m1 with its title, the minimum amount
		// 20 and area 1.
		assertEquals(Arrays.asList("1", String.valueOf(inCart + 1), "m1", "赵六小馆", "20", "1"), Arrays.asList(row.get("Goodid"),
				row.get("num"), row.get("Mrchid"), row.get("MrchName"), row.get("USAmount"), row.get("PQID")));
	}

	@Test
	public void buyNowPlacesAnUnpaidOrderAndOpensPayment() {
		openHome();
		tapStore("赵六小馆");
		tapGoods("红烧肉");
		Dialog d = buy();
		// Quantity 2 of a 28.0 dish gives 2 × 28 = 56, plus the delivery fee 5, so 61.0 is both
		// shown and stored.
		quantity(d, "2");
		StandIn.until(() -> page() instanceof ConfirmActivity1 && page().getView() != null);
		assertEquals("收货地址： 上海市黄浦区南京东路100号", text(R.id.take_goods_address));
		assertEquals("红烧肉", text(R.id.goods_title));
		assertEquals("x 2", text(R.id.max));
		assertEquals("总价： 61.0", text(R.id.totalall));
		assertEquals("配送费：5", text(R.id.psprice_tv));

		view(R.id.determine).performClick();
		Intent[] pay = new Intent[1];
		// The one-cell array lets the lambda keep the intent it takes. getNextStartedActivity
		// removes an intent from the queue, so it cannot be read a second time.
		StandIn.until(() -> (pay[0] = shadowOf(home).getNextStartedActivity()) != null);
		assertEquals(PayActivity.class.getName(), pay[0].getComponent().getClassName());
		// The order is looked up by the id PayActivity keeps in a static field. It has unpaid
		// status 0, customer c1, store m1 and total 61.0, plus one line with goods 1, quantity 2
		// and price 28.
		Map<String, String> order = b.find("orders", "id", PayActivity.orderID);
		assertEquals(Arrays.asList("0", "c1", "m1", "61.0"),
				Arrays.asList(order.get("orderStatu"), order.get("KHID"), order.get("Mrchid"), order.get("total")));
		assertEquals(order.get("orderCode"), PayActivity.odid);
		Map<String, String> line = b.where("orderline", "orderid", order.get("id")).get(0);
		assertEquals(Arrays.asList("1", "2", "28"), Arrays.asList(line.get("i"), line.get("m"), line.get("d")));

		String price = PayActivity.price; // back unpaid, and the order placed again: the same amounts
		view(R.id.determine).performClick();
		StandIn.until(() -> shadowOf(home).getNextStartedActivity() != null);
		assertEquals(price, PayActivity.price);
	}

	@Test
	public void buyNowRefusesEachBadQuantityAndGoodsThatCannotBeSold() {
		// The orders count is taken first, because none of the refusals below may add an order.
		int orders = b.table("orders").size();
		openHome();
		tapStore("赵六小馆");
		tapGoods("红烧肉");
		Dialog d = buy();
		// Each refusal is only a toast: an empty quantity, one below 1, one above the 99 limit,
		// and 11 against the 10 left in stock.
		assertEquals("亲！您还没有输入购买数量哟！", quantity(d, ""));
		assertEquals("购买数量不可小于 1", quantity(d, "0"));
		assertEquals("购买数量不可大于 99", quantity(d, "100"));
		assertEquals("购买当前数量已经大于剩余数量，请重新填写购买数量", quantity(d, "11"));
		d.findViewById(R.id.cancel).performClick();

		// The next three goods cover a sold-out dish, goods taken off sale (refused for both
		// buying and the cart), and a drink whose quantity of 3 stays below the store's minimum of
		// 20.
		back(StoreActivity.class);
		tapGoods("宫保鸡丁");
		assertEquals("抱歉，此商品已卖完", tapBuy());
		back(StoreActivity.class);
		tapGoods("凉拌黄瓜");
		assertEquals("此商品已下架", text(R.id.is_up));
		assertEquals("抱歉，此商品已下架", tapBuy());
		view(R.id.shopping_cart).performClick();
		StandIn.until(() -> "加入购物车失败".equals(ShadowToast.getTextOfLatestToast()));
		back(StoreActivity.class);
		tapGoods("酸梅汤");
		assertEquals("购买当前数量无法达到起送金额，如需购买，请放入购物车，再另行选择其他商品！", quantity(buy(), "3"));

		back(StoreActivity.class);
		back(HomePageActivity.class);
		tapStore("孙八面馆");
		// The other restaurant is closed, so its goods cannot be bought. At the end the count of
		// orders must be unchanged.
		assertEquals("(休息中)", text(R.id.open_state));
		tapGoods("牛肉面");
		assertEquals("抱歉，店铺还未营业，您不可购买", tapBuy());
		assertEquals(orders, b.table("orders").size());
	}

	@Test
	public void aFailedOrSlowLoadIsRetriedAndDoublesNothing() throws Exception {
		StandIn.failNext(b, "Merchant"); // the first stores fail: the retry loads them and the ads
		home = Robolectric.buildActivity(HomePageFrameLayout.class).setup().get();
		// The dialog found through ShadowDialog is the one raised by the failed request, and
		// tapping its determine button is the retry.
		StandIn.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.determine).performClick();
		StandIn.until(() -> texts(list(R.id.company_listview), R.id.store_name_textview).size() == 3);
		ViewPager ads = (ViewPager) view(R.id.home_viewpager);
		StandIn.until(() -> ads.getAdapter() != null && ads.getAdapter().getCount() == 3);
		StandIn.failNext(b, "Merchant"); // a refresh fails: the emptied list shows no store
		((HomePageActivity) page()).onRefresh();
		StandIn.toast("请求超时");
		// After the timeout toast, half a second more gives any late redraw time to happen before
		// the check that no visible row carries a store name.
		StandIn.idleFor(500);
		AdapterView<?> stores = list(R.id.company_listview);
		for (int i = 0; i < stores.getChildCount(); i++)
			assertNull(stores.getChildAt(i).findViewById(R.id.store_name_textview));
		((HomePageActivity) page()).onRefresh();
		StandIn.until(() -> texts(stores, R.id.store_name_textview).size() == 3);

		view(R.id.catering_textview).performClick();
		StandIn.until(() -> page() instanceof CateringActivity && stores().size() == 2);
		StandIn.failNext(b, "Merchant"); // more stores fail: the page shown is not added again
		TotiPotentGridView grid = (TotiPotentGridView) view(R.id.loaddatagridview);
		// A footer refresh whose request fails must leave the two restaurants shown as they were.
		grid.onFooterRefresh((PullToRefreshView) grid.findViewById(R.id.main_pull_refresh_view));
		StandIn.toast("请求超时");
		assertEquals(Arrays.asList("赵六小馆", "孙八面馆"), stores());

		back(HomePageActivity.class);
		tapStore("赵六小馆");
		synchronized (b) { // the goods details not answered yet
			int i = goods().indexOf("红烧肉");
			((TotiPotentGridView) view(R.id.dish_gridview)).getGridView().performItemClick(null, i, i);
			StandIn.until(() -> page() instanceof DetailActivity && view(R.id.buy) != null);
			// With the details not yet answered, tapping buy gives the retry toast instead of
			// opening the quantity dialog.
			assertEquals("获取商品信息失败，请重试", tapBuy());
		}
	}

	@Test
	public void homeKeepsItsStoresWhenTheDefaultAddressGoes() {
		HomePageActivity hp = (HomePageActivity) openHome();
		b.find("useraddr", "sid", "a1").put("Ifvalid", "1"); // a delivery person found it invalid
		// onResume is called directly so the page reads the address again. The idle wait gives any
		// reload time to run before the check that the stores stayed.
		hp.onResume();
		StandIn.idleFor(1500);
		assertEquals(Arrays.asList("赵六小馆", "钱七便利超市", "孙八面馆"), texts(list(R.id.company_listview), R.id.store_name_textview));
	}

	@Test
	public void aGermanPhoneReadsPricesWithCents() {
		Locale locale = Locale.getDefault();
		// The default locale is switched to German for this test and restored in finally, so other
		// tests keep theirs. The price 12.5 must still read with a dot.
		Locale.setDefault(Locale.GERMANY);
		try {
			b.find("goods", "sid", "g1").put("SPrice", "12.5");
			openHome();
			tapStore("赵六小馆");
			tapGoods("红烧肉");
			assertEquals("单价：12.5", text(R.id.price));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void homeBuiltAgainWithNoHomeAdsShowsNoAdDots() {
		b.find("ad", "sid", "ad1").put("intro", "店铺广告"); // ads fetched, none of them the home page's
		openHome();
		tapStore("赵六小馆");
		back(HomePageActivity.class); // the home page's view built again
		assertEquals(0, ((LinearLayout) view(R.id.homepage_vp1_imgll)).getChildCount());
	}

	@Test
	public void offlineEachTapSaysSo() {
		HomePageActivity hp = (HomePageActivity) openHome();
		// With the network reported down, each action only shows a toast, and tapping a store row
		// leaves the home page current.
		StandIn.network(false);
		hp.onRefresh();
		assertEquals("刷新失败，请检查网络", ShadowToast.getTextOfLatestToast());
		hp.onLoadMore();
		assertEquals("获取更多内容失败，请检查网络", ShadowToast.getTextOfLatestToast());
		list(R.id.company_listview).performItemClick(null, 1, 1);
		assertEquals("网络连接异常", ShadowToast.getTextOfLatestToast());
		assertTrue(page() instanceof HomePageActivity);
	}


	// ---- the screens ----

	/** The home tab open and its first stores shown. */
	private Fragment openHome() {
		home = Robolectric.buildActivity(HomePageFrameLayout.class).setup().get();
		// Waits until the home page, its store list and at least one store name exist, so callers
		// can read rows straight away.
		StandIn.until(() -> page() instanceof HomePageActivity && view(R.id.company_listview) != null
				&& !texts(list(R.id.company_listview), R.id.store_name_textview).isEmpty());
		return page();
	}

	private void tapStore(String title) {
		int i = texts(list(R.id.company_listview), R.id.store_name_textview).indexOf(title);
		list(R.id.company_listview).performItemClick(null, i + 1, i + 1);// row 0 is the list's header
		// The store page counts as open once it has categories and goods, which later taps rely
		// on.
		StandIn.until(() -> page() instanceof StoreActivity && view(R.id.classification_listview) != null
				&& !texts(list(R.id.classification_listview), R.id.classification_textview).isEmpty() && !goods().isEmpty());
	}

	private void tapGoods(String title) {
		// Waits for the title first because the grid may still be loading. Index i is then used
		// both as the position and as the id.
		StandIn.until(() -> goods().contains(title));
		int i = goods().indexOf(title);
		((TotiPotentGridView) view(R.id.dish_gridview)).getGridView().performItemClick(null, i, i);
		// The wait ends only when the detail page shows that goods' own name, so an earlier detail
		// page cannot satisfy it.
		StandIn.until(() -> page() instanceof DetailActivity && view(R.id.goods_name) != null && text(R.id.goods_name).equals(title));
	}

	private void back(Class<?> to) {
		view(R.id.back_imageview).performClick();
		// Also waits for the target page's view, because view() returns null until that view
		// exists.
		StandIn.until(() -> to.isInstance(page()) && page().getView() != null);
	}

	/** The buy button tapped: the toast it gives. */
	private String tapBuy() {
		// Toasts are reset first, so a null result means this tap raised no toast.
		ShadowToast.reset();
		view(R.id.buy).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The buy button tapped: the quantity dialog. */
	private Dialog buy() {
		// A null toast means the buy checks passed and the quantity dialog opened in its place.
		assertNull(tapBuy());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	/** A quantity typed in the dialog and confirmed: the toast it gives. */
	private String quantity(Dialog d, String n) {
		ShadowToast.reset();
		((EditText) d.findViewById(R.id.nm_et)).setText(n);
		d.findViewById(R.id.determine).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** A finger drags the view down from its top and lets go. */
	private static void pullDown(View v) {
		// All events share one time stamp t. The drag moves 60 pixels ten times, from y 30 to y
		// 630, and lifts at 630.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 30, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 30 + i * 60, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 630, 0));
	}

	/** Runs the action and waits until the list's adapter tells it has changed (the page's result handled). */
	private static void redrawn(AdapterView<?> list, Runnable action) {
		// The one-cell array lets the anonymous observer count changes. It is registered before
		// the action so a change made during run() is counted, and removed afterwards so later
		// changes do not reach it.
		int[] changes = { 0 };
		DataSetObserver o = new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		};
		list.getAdapter().registerDataSetObserver(o);
		action.run();
		StandIn.until(() -> changes[0] > 0);
		list.getAdapter().unregisterDataSetObserver(o);
	}

	/** A row of the catering popup tapped. */
	private void pick(String title) {
		AdapterView<?> popup = list(R.id.classification_listview);
		// The index from texts() serves as both the position and the id passed to
		// performItemClick. It is -1 when the title is absent.
		int i = texts(popup, R.id.dish_item).indexOf(title);
		popup.performItemClick(null, i, i);
	}

	private Fragment page() {
		// Returns the fragment now in R.id.mainView of the home activity; every page is swapped
		// into this one container.
		return home.getSupportFragmentManager().findFragmentById(R.id.mainView);
	}

	private View view(int id) {
		Fragment f = page();
		// Returns null while no page is present or its view is not yet built, so polling
		// conditions can test for readiness without throwing.
		return f == null || f.getView() == null ? null : f.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private AdapterView<?> list(int id) {
		return (AdapterView<?>) view(id);
	}

	private List<String> goods() {
		View grid = view(R.id.dish_gridview);
		// Returns an empty list when the page has no goods grid, so conditions on goods() can run
		// on any page.
		return grid == null ? new ArrayList<>() : texts(((TotiPotentGridView) grid).getGridView(), R.id.title_textview);
	}

	private List<String> stores() {
		View grid = view(R.id.loaddatagridview);
		return grid == null ? new ArrayList<>() : texts(((TotiPotentGridView) grid).getGridView(), R.id.store_name_textview);
	}

	/** The favourite icon and its word show "favoured". */
	private boolean favouriteShown() {
		ImageView icon = (ImageView) view(R.id.collect);
		// Favoured means two things must both hold: the icon's drawable was created from
		// collect_true, and the word has the colour given in the check.
		return icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.collect_true
				&& ((TextView) view(R.id.collect_tv)).getCurrentTextColor() == 0xFFFF6600;
	}

	/** Whether the customer favours that store (kind 400) or goods (500) in the stand-in. */
	private boolean favoured(String kind, String sid) {
		// Scans c1's binder rows for one that matches both the kind and the target sid.
		for (Map<String, String> bd : b.where("binder", "UseType", "c1"))
			if (bd.get("UseKind").equals(kind) && bd.get("AppType").equals(sid)) return true;
		return false;
	}

	/** The customer's cart row of those goods (area 1) in the stand-in. */
	private Map<String, String> cart(String goods) {
		// Returns null when c1 has no row of that goods in area 1.
		for (Map<String, String> c : b.where("cart", "KHID", "c1"))
			if (c.get("Goodsid").equals(goods) && c.get("PQID").equals("1")) return c;
		return null;
	}

	/** The given text of each row as the list's adapter draws it. */
	private static List<String> texts(AdapterView<?> list, int id) {
		List<String> out = new ArrayList<>();
		Adapter a = list == null ? null : list.getAdapter();
		// Header rows are left out by reading the wrapped adapter. So with one header, index i
		// here is list position i + 1.
		if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			out.add(((TextView) a.getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}
}
