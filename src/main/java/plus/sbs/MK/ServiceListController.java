/*
 * Reads the service rows from the local database into four parallel lists, turns them into arrays,
 * and shows them as a horizontal list of service items. A tap on a row uses its position to index
 * the arrays, which works because buildItems builds the items in array order. The network state is
 * read only once, in the constructor, and every tap checks that stored value. When the query
 * returns no rows, the arrays stay null and the list is shown empty.
 */
package plus.sbs.MK;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ServiceListController {

    /**
     * These four lists are parallel, so index i in each of them describes the same service.
     */
    private List<String> names = new ArrayList<String>();
    private List<Integer> types = new ArrayList<Integer>();
    private List<Integer> availability = new ArrayList<Integer>();
    private List<Integer> countries = new ArrayList<Integer>();


    /**
     * These arrays are copies of the lists, and the tap handler indexes them by adapter position.
     */
    private String[] nameArray;
    private Integer[] typeArray;
    private Integer[] availabilityArray;
    private Integer[] countryArray;

    private NetworkChecker networkChecker;
    /**
     * This value is read once at construction, so a connection that changes afterwards is not seen
     * by the tap handler.
     */
    private Boolean online = false;

    private RechargeDatabase dbHelper;


    private RecyclerView recyclerView;
    private BarAdapter adapter;

    public Activity activity;

    private String userKey;




    public ServiceListController(Activity activity, String userKey) {
        this.activity  = activity;
        this.userKey = userKey;


        dbHelper = new RechargeDatabase(activity);
        networkChecker = new NetworkChecker(activity);

        //Check connection
        online = networkChecker.isNetworkAvailable();


        // The cursor columns are read by index as name, type, availability and country, in that
        // order.
        Cursor resultCursor = dbHelper.queryServices();
        if(resultCursor.getCount() > 0){
            while (resultCursor.moveToNext()) {
                String service_names = resultCursor.getString(0);
                int service_types = resultCursor.getInt(1);
                int service_availability = resultCursor.getInt(2);
                int service_countries = resultCursor.getInt(3);

                names.add(service_names);
                types.add(service_types);
                availability.add(service_availability);
                countries.add(service_countries);

            }

            // Add an extra "Package" entry when any service of type 8 exists
            if(types.contains(8)) {
                // The extra entry goes at the end, so it is the last row. Its availability of 1
                // makes it tappable, and its country of 0 sends it to the type-based branch below.
                names.add("Package");
                types.add(8);
                availability.add(1);
                countries.add(0);
            }



            nameArray = names.toArray(new String[names.size()]);
            typeArray = types.toArray(new Integer[types.size()]);
            availabilityArray = availability.toArray(new Integer[availability.size()]);
            countryArray = countries.toArray(new Integer[countries.size()]);
        } else {
            // On this path the arrays are never assigned, so buildItems returns an empty list.
            Toast.makeText(this.activity, "Data Not Available.", Toast.LENGTH_SHORT).show();
        }
        // The cursor is closed on both paths, after the rows have been copied out of it.
        resultCursor.close();


        // The activity's content view must already contain recycler_view, or this lookup returns
        // null and the next call throws.
        recyclerView = (RecyclerView)this.activity.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new BarAdapter(activity, buildItems());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(activity, new RecyclerTouchListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                if(online) {
                    // Only rows with an availability greater than zero open a request screen; any
                    // other row shows the disabled message.
                    if(availabilityArray[position] > 0) {
                        Intent intent;
                        int sType = typeArray[position];
                        String name = nameArray[position];
                        int cId = countryArray[position];

                        // Country 50 opens the same screen as the fallback branch below, and also
                        // closes the current activity.
                        if(cId ==  50) {
                            intent = new Intent(activity, NewRequestFlActivity.class);

                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", sType);
                            intent.putExtra("KEY_serviceName", name);

                            activity.startActivity(intent);
                            activity.finish();
                        } else if(cId > 0) {
                            intent = new Intent(activity, NewRequestInterFlActivity2.class);

                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", sType);
                            intent.putExtra("KEY_serviceName", name);
                            intent.putExtra("KEY_countryId", String.valueOf(cId));
                            intent.putExtra("KEY_countryName", name);

                            activity.startActivity(intent);
                            return;
                        } else {
                            // The extra "Package" entry is the literal added above, so it is matched by reference
                            if(sType==1) {
                                intent = new Intent(activity, NewRequestSmsActivity.class);
                            } else if(sType==2) {
                                intent = new Intent(activity, NewRequestCardActivity.class);
                            } else if(sType==4) {
                                intent = new Intent(activity, NewRequestBillPayActivity.class);
                            } else if(sType==8 && name=="Package"){
                                intent = new Intent(activity, NewRequestForPackActivity1.class);
                            } else if(sType==8 && name!="Package") {
                                intent = new Intent(activity, NewRequestInterFlActivity1.class);
                            } else {
                                // Types not listed above, such as 3 or 5, fall back to this
                                // screen.
                                intent = new Intent(activity, NewRequestFlActivity.class);
                            }

                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", sType);
                            intent.putExtra("KEY_serviceName", name);

                            activity.startActivity(intent);
                            // Every type-8 row fails the first test, so the current activity stays
                            // open for it. For example, a row of type 1 closes the activity, but a
                            // row of type 8 does not.
                            if(sType!=8 && name!="Package") {
                                activity.finish();
                            }
                        }
                    } else {
                        Toast.makeText(activity, nameArray[position]+" is disabled.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        }));

    }

    /**
     * Pairs each type with the name at the same index, so item positions match the array positions
     * used by the tap handler.
     */
    private ArrayList<ServiceItem> buildItems() {
        ArrayList<ServiceItem> listItems = new ArrayList<>();
        if(typeArray == null) {
            return listItems;
        }
        for(int i = 0; i < typeArray.length; i++) {
            ServiceItem service = new ServiceItem(typeArray[i], nameArray[i]);
            listItems.add(service);
        }
        return listItems;
    }
}
