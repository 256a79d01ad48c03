/*
 * Lists phone directory entries from the TELEFONOS table. Rows come from one entity given by the
 * "id" argument, or, when a "filtro" argument is set, from any entity whose description contains
 * that text. Each column is copied into its own list, so the same index in all eight lists means
 * the same row. The adapter turns each index into a row with a composed info block and optional
 * dial and map icons.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class DetalleTelefonos extends Fragment {
	/**
	 * An empty public constructor lets the system recreate the fragment.
	 */
	public DetalleTelefonos(){}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.detalle_telefonos, container, false);

		Bundle bundle = this.getArguments();
		// A missing "id" becomes entity 0, and a non-numeric one makes parseInt throw.
		String argEntidadSel = bundle.getString("id");
		String argFiltro = bundle.getString("filtro");
		if(argFiltro == null)
			argFiltro = "";

		int entidadSel = (argEntidadSel == null) ? 0 : Integer.parseInt(argEntidadSel);

		List<String> myDescList = new ArrayList<String>();
		List<String> myDirList = new ArrayList<String>();
		List<String> myTel1List = new ArrayList<String>();
		List<String> myTel2List = new ArrayList<String>();
		List<String> myBarList = new ArrayList<String>();
		List<String> myLatList = new ArrayList<String>();
		List<String> myLngList = new ArrayList<String>();
		List<String> myObsList = new ArrayList<String>();

		ListView lv = rootView.findViewById(R.id.listView_Telefonos);
		lv.setAdapter(null);

		if(Global.db != null){
			String query = "SELECT teldescripcion, teldireccion, teltelefono1, teltelefono2, telbarrio, tellatitud, tellongitud, telobservaciones " +
					"  FROM TELEFONOS ";
			String[] queryArgs = null;

			// An empty filter selects by entity. A filter ignores the entity and matches anywhere
			// in the description; for example, "hosp" becomes LIKE '%hosp%'.
			if(argFiltro.isEmpty())
				query = query + " WHERE id_entidad = " + entidadSel;
			else {
				// el filtro se pasa como parametro para no romper la consulta
				query = query + " WHERE teldescripcion LIKE ?";
				queryArgs = new String[]{"%" + argFiltro + "%"};
			}

			// Rows come back sorted by description, which sets the list order.
			query = query + " ORDER by teldescripcion";

			Cursor cursor = Global.db.rawQuery(query, queryArgs);
			if (cursor.moveToFirst()) {
				do {
					myDescList.add(cursor.getString(0));
					myDirList.add(cursor.getString(1));
					myTel1List.add(cursor.getString(2));
					myTel2List.add(cursor.getString(3));
					myBarList.add(cursor.getString(4));
					myLatList.add(cursor.getString(5));
					myLngList.add(cursor.getString(6));
					myObsList.add(cursor.getString(7));
				} while (cursor.moveToNext());

				// The adapter is only set when rows exist; otherwise the list stays empty from the
				// earlier setAdapter(null) and a toast is shown.
				ListViewAdapterTelefonos adapter = new ListViewAdapterTelefonos(getActivity(), myDescList,myDirList, myTel1List, myTel2List, myBarList, myLatList, myLngList,myObsList);
				lv.setAdapter(adapter);
			}else{
				Toast.makeText(getActivity(), "No se econtraron Telefonos ", Toast.LENGTH_LONG).show();
			}
			cursor.close();
		}
		return rootView;
	}

	// ----------------------------------- Adaptador --------------------------------------------------
	
	private class ListViewAdapterTelefonos extends BaseAdapter {

        /**
         * The eight lists are parallel and indexed by list position.
         */
        Context context;
		private List<String> descList;
		private List<String> dirList;
		private List<String> tel1List;
		private List<String> tel2List;
		private List<String> barList;
		private List<String> latList;
		private List<String> lngList;
		private List<String> obsList;
	 
		private ListViewAdapterTelefonos(Context context,
                                         List<String> myDescList, List<String> myDirList,
                                         List<String> myTel1List, List<String> myTel2List,
                                         List<String> myBarList, List<String> myLatList,
                                         List<String> myLngList, List<String> myObsList) {
			super();
            this.context = context;
            this.descList = myDescList;
            this.dirList = myDirList;
            this.tel1List = myTel1List;
            this.tel2List = myTel2List;
            this.barList = myBarList;
            this.latList = myLatList;
            this.lngList = myLngList;
            this.obsList = myObsList;

		}
	 
		@Override
		public int getCount() {
			// The count comes from descList alone; every other list is read at the same positions,
			// so all must have its length.
			return descList.size();
		}
	 
		@Override
		public Object getItem(int position) {
			return descList.get(position);
		}
	 
		@Override
		public long getItemId(int position) {
			// The position doubles as the item id, since rows have no stable key.
			return position;
		}
	 
		class ViewHolder {
			TextView descView;
			TextView infoView;
			ImageView telLink;
			ImageView geoLink;
		}
	 
		@SuppressLint("InflateParams") @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
	 
			// A new row view is inflated only when none is recycled; its subviews are cached in a
			// ViewHolder stored as the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated without a parent, so the root's layout params are ignored; the
				// annotation silences that lint warning.
				convertView = LayoutInflater.from(context).inflate(R.layout.item_telefonos, null);
				holder.descView = convertView.findViewById(R.id.single_post_tv_teldesc);
				holder.infoView = convertView.findViewById(R.id.single_post_tv_telinfo);
				holder.telLink = convertView.findViewById(R.id.tel_link);
				holder.geoLink = convertView.findViewById(R.id.geo_link);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.descView.setText(descList.get(position));

            String dir = dirList.get(position);
            String tel1 = tel1List.get(position);
            String tel2 = tel2List.get(position);
            String bar = barList.get(position);

            // Each non-empty part is followed by its separator. For dir "Calle 1", tel1 "111",
            // tel2 "", bar "Centro" and empty notes, the result is "Calle 1\r\n111 Centro\r\n";
            // with no second phone, the district stays on the phone line.
            String info = dir + ((dir.equals("")) ? "" : "\r\n") +
					tel1 + ((tel1.equals("")) ? "" : " ") +
					tel2 + ((tel2.equals("")) ? "" : "\r\n") +
					bar + ((bar.equals("")) ? "" : "\r\n") +
					obsList.get(position);

			holder.infoView.setText(info);

			// The dial icon appears only when the first phone is non-empty. ACTION_DIAL opens the
			// dialer with the number filled in and does not place the call.
			if(!tel1List.get(position).equals("")){
				holder.telLink.setVisibility(View.VISIBLE);

				// The position is stored on the recycled icon and read back at click time, so the
				// click uses the row currently shown.
				holder.telLink.setTag(position);
				holder.telLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (int) view.getTag();
						Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel1List.get(pos)));
						getActivity().startActivity(dial);
					}
				});
			}else
				holder.telLink.setVisibility(View.INVISIBLE);

			// The map icon appears only when both coordinates are non-empty; here they are
			// compared without trimming.
			if(latList.get(position).equals("") || lngList.get(position).equals("")){
				holder.geoLink.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.geoLink.setVisibility(View.VISIBLE);
				holder.geoLink.setTag(position);
				holder.geoLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (int) view.getTag();

						Intent i = new Intent(getActivity(), GoogleMapAct.class);
						i.putExtra("tit", String.valueOf(descList.get(pos)));
						// GoogleMapAct is asked to show an info text made of the address, plus the
						// district on a new line when there is one.
						i.putExtra("mostrarInfo", "s");
						i.putExtra("info", dirList.get(pos) + ( barList.get(pos).equals("") ? "" : "\n"+barList.get(pos)));
						i.putExtra("lat", String.valueOf(latList.get(pos)));
						i.putExtra("lng", String.valueOf(lngList.get(pos)));
						getActivity().startActivity(i);
					}
				});

			}

			return convertView;
		}
	}

}
