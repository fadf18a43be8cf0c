/*
 * Lets the user fill in or change one transaction through a list of tappable field rows, then
 * checks it, writes it to the database and hands a result intent back to the caller. Each row is a
 * RowModel that reads one field of the shared transaction object and supplies an EditHandler.
 * Tapping a row opens a dialog, and its accept path calls onSave, which sets the field and
 * refreshes the list. The launch extras pick the mode: a scheme id means a new transaction,
 * otherwise an existing one is loaded by id. For funds, choosing a date starts a background NAV
 * lookup, and ticking the SIP box appends four more rows.
 */
package au.com.drarerex.myfunds;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.com.drarerex.myfunds.db.Database;
import au.com.drarerex.myfunds.model.NavResult;
import au.com.drarerex.myfunds.model.Portfolio;
import au.com.drarerex.myfunds.model.SipFrequency;
import au.com.drarerex.myfunds.model.Transaction;
import au.com.drarerex.myfunds.util.UrlLoader;
import au.com.drarerex.myfunds.util.Utils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * View for adding or editing a transaction.
 * 
 */
public class EditTransactionView extends ListActivity implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {

	public static final int EDIT_TRANSACTION_REQUEST = 9900;

	/**
	 * Launch extras. The presence of SCHEME_ID_PARAM alone selects add mode, which also reads
	 * TYPE_PARAM and SCHEME_NAME_PARAM, while edit mode reads only TX_ID_PARAM.
	 */
	public static final String TYPE_PARAM = "type";
	/**
	 * Result extras. NUM_TX_LEFT_RETURN_PARAM is set only after a delete, and
	 * REQUIRES_UPDATE_RETURN_PARAM is false after a delete and otherwise depends on what was
	 * saved.
	 */
	public static final String REQUIRES_UPDATE_RETURN_PARAM = "requires_update";
	public static final String TX_DELETED_RETURN_PARAM = "tx_deleted";
	public static final String NUM_TX_LEFT_RETURN_PARAM = "num_tx_left";
	public static final String SCHEME_ID_PARAM = "scheme_id";
	public static final String SCHEME_NAME_PARAM = "scheme_name";
	public static final String TX_ID_PARAM = "tx_id";

	/**
	 * Caches a row's description and value views in the row's tag, so findViewById runs only once
	 * per recycled row view; the label view is filled by ArrayAdapter itself.
	 */
	private class ViewHolder {
		TextView fieldDesc;
		TextView fieldValue;

		ViewHolder(View rowView) {
			fieldDesc = (TextView) rowView.findViewById(R.id.edit_transaction_field_desc);
			fieldValue = (TextView) rowView.findViewById(R.id.edit_transaction_field_value);
		}
	}

	/**
	 * One editable field of the transaction. The getters read the live transaction on every call,
	 * so after notifyDataSetChanged each row shows whatever the last onSave stored.
	 */
	private abstract class RowModel<T> {

		private String fieldLabel, fieldDesc;

		public RowModel(String fieldLabel, String fieldDesc) {
			this.fieldLabel = fieldLabel;
			this.fieldDesc = fieldDesc;
		}

		public String getFieldLabel() {
			return fieldLabel;
		}

		public String getFieldDesc() {
			return fieldDesc;
		}

		public abstract T getFieldValue();

		public abstract String formatFieldValue(T value);

		/**
		 * A null field shows as an empty string, so formatFieldValue implementations never receive
		 * null.
		 */
		public final String getFieldValueFormatted() {
			T fieldValue = getFieldValue();
			return fieldValue == null ? "" : formatFieldValue(fieldValue);
		}

		public abstract EditHandler<T> getEditHandler();

		/**
		 * ArrayAdapter writes toString into the label view, so this must return the label.
		 */
		@Override
		public String toString() {
			return getFieldLabel();
		}

	}

	/**
	 * onEdit opens the input UI and calls onSave only with accepted input; each row's anonymous
	 * subclass implements onSave to store the value and refresh the list.
	 */
	private abstract class EditHandler<T> {
		/**
		 * Invoked when the row for this field is clicked.
		 * 
		 * @param currentValue
		 *            The value of the field currently
		 * @param rowModel
		 *            The row model instance associated with the field
		 */
		public abstract void onEdit(T currentValue, RowModel<T> rowModel);

		/**
		 * Invoked when the value of the field is modified and saved
		 * 
		 * @param newValue
		 *            The value entered for the field
		 */
		public abstract void onSave(T newValue);
	}

	/**
	 * Opens a date picker seeded with the current value, or with today when the field is still
	 * empty.
	 */
	private abstract class EditDateHandler extends EditHandler<Date> {

		@Override
		public void onEdit(Date currentValue, RowModel<Date> rowModel) {
			Calendar cal = Calendar.getInstance();
			if (currentValue != null) {
				cal.setTime(currentValue);
			}
			DatePickerDialog datePicker = new DatePickerDialog(EditTransactionView.this, createDateSetListener(),
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			datePicker.show();
		}

		private DatePickerDialog.OnDateSetListener createDateSetListener() {
			return new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The month arrives zero based, the same convention as the Calendar.MONTH
					// value the picker was seeded with.
					Date newValue = Utils.constructDate(year, monthOfYear, dayOfMonth);
					onSave(newValue);
				}
			};
		}
	}

	private abstract class EditDecimalHandler extends EditHandler<BigDecimal> {

		@Override
		public void onEdit(BigDecimal currentValue, RowModel<BigDecimal> rowModel) {
			LayoutInflater inflater = getLayoutInflater();
			View numberDialog = inflater.inflate(R.layout.edit_number_dialog, null);
			EditText numberEditText = (EditText) numberDialog.findViewById(R.id.edit_number_dialog_number);
			// Decimal digits only; without the signed flag the keyboard offers no minus sign.
			numberEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			if (currentValue != null) {
				numberEditText.setText(Utils.formatDecimal(currentValue));
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(EditTransactionView.this);
			builder.setTitle("Enter " + rowModel.getFieldLabel()).setView(numberDialog)
					.setPositiveButton("OK", createClickListener(numberEditText)).setNegativeButton("Cancel", null)
					.show();
		}

		private DialogInterface.OnClickListener createClickListener(final EditText numberEditText) {
			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean invalid = false;
					BigDecimal newValue = null;
					String entered = numberEditText.getText().toString().trim();
					if (entered.length() > 0) {
						try {
							newValue = Utils.newBigDecimal(entered);
							// BigDecimal.compareTo returns -1, 0 or 1, so anything but 1 rejects
							// zero and negatives: "0" gives 0 and is rejected, "12.5" gives 1 and
							// is saved.
							if (newValue.compareTo(BigDecimal.ZERO) != 1) {
								invalid = true;
							}
						} catch (NumberFormatException nfe) {
							invalid = true;
						}
					} else {
						invalid = true;
					}
					// The dialog's button has already closed it, so on bad input the field keeps
					// its old value and the user must tap the row again.
					if (invalid) {
						showInvalidInputDialog("Please enter a valid number");
					} else {
						onSave(newValue);
					}
				}
			};
		}

	}

	private abstract class EditIntegerHandler extends EditHandler<Integer> {

		@Override
		public void onEdit(Integer currentValue, RowModel<Integer> rowModel) {
			LayoutInflater inflater = getLayoutInflater();
			View numberDialog = inflater.inflate(R.layout.edit_number_dialog, null);
			EditText numberEditText = (EditText) numberDialog.findViewById(R.id.edit_number_dialog_number);
			// Digits only, so no sign or decimal point can be typed.
			numberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			if (currentValue != null) {
				numberEditText.setText(currentValue.toString());
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(EditTransactionView.this);
			builder.setTitle("Enter " + rowModel.getFieldLabel()).setView(numberDialog)
					.setPositiveButton("OK", createClickListener(numberEditText)).setNegativeButton("Cancel", null)
					.show();
		}

		private DialogInterface.OnClickListener createClickListener(final EditText numberEditText) {
			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean invalid = false;
					Integer newValue = null;
					String entered = numberEditText.getText().toString().trim();
					if (entered.length() > 0) {
						try {
							newValue = new Integer(entered);
							// Accepts 1 to 520 inclusive, so "0" or "521" is rejected; text too
							// large for an int throws NumberFormatException and is rejected the
							// same way.
							if (!(newValue >= 1 && newValue <= 520)) {
								invalid = true;
							}
						} catch (NumberFormatException nfe) {
							invalid = true;
						}
					} else {
						invalid = true;
					}
					if (invalid) {
						showInvalidInputDialog("Please enter a valid number");
					} else {
						onSave(newValue);
					}
				}
			};
		}

	}

	/**
	 * Offers the SipFrequency constants by name, in declaration order, as a single-choice list.
	 */
	private abstract class SelectSipFrequencyHandler extends EditHandler<SipFrequency> {
		@Override
		public void onEdit(SipFrequency currentValue, RowModel<SipFrequency> rowModel) {
			List<String> frequencies = new ArrayList<String>();
			for (SipFrequency frequency : SipFrequency.values()) {
				frequencies.add(frequency.name());
			}
			// -1 leaves no item pre-selected when no frequency has been chosen yet.
			int checkedItem = -1;
			if (currentValue != null) {
				checkedItem = frequencies.indexOf(currentValue.name());
			}
			String[] items = frequencies.toArray(new String[frequencies.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(EditTransactionView.this);
			builder.setTitle("Select " + rowModel.getFieldLabel())
					.setSingleChoiceItems(items, checkedItem, createClickListener(items)).show();
		}

		private DialogInterface.OnClickListener createClickListener(final String[] items) {
			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// There is no OK button, so picking an item both closes the dialog and saves;
					// the index maps back through the same items array to its constant.
					dialog.dismiss();
					SipFrequency frequency = SipFrequency.valueOf(items[which]);
					onSave(frequency);
				}
			};
		}
	}

	private CheckBox sipCheckBox;
	private Button saveButton;
	private Button deleteButton;
	/**
	 * Set while a NAV lookup runs and cleared in its onPostExecute, so onDestroy can dismiss its
	 * progress dialog.
	 */
	private UpdateNavTask updateNavTask;
	/**
	 * Lets a lookup that finishes after onDestroy skip all UI work.
	 */
	private boolean activityDestroyed;
	private boolean addMode;
	/**
	 * The single object every row reads and writes; it reaches the database only through
	 * handleEditTransaction.
	 */
	private Transaction transaction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_transaction);
		sipCheckBox = (CheckBox) findViewById(R.id.edit_transaction_sip_checkbox);
		saveButton = (Button) findViewById(R.id.edit_transaction_save_button);
		deleteButton = (Button) findViewById(R.id.edit_transaction_delete_button);
		saveButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		Database db = Database.instance(this);
		Bundle bundle = getIntent().getExtras();
		// The mode is decided by which key is present, not by its value.
		addMode = bundle.containsKey(SCHEME_ID_PARAM);
		if (addMode) {
			String schemeId = bundle.getString(SCHEME_ID_PARAM);
			String type = bundle.getString(TYPE_PARAM);
			String schemeName = bundle.getString(SCHEME_NAME_PARAM);
			transaction = new Transaction(type, schemeId, schemeName);
			// Stocks get no SIP option; for funds, ticking the box appends the SIP rows.
			if (isEditingStock()) {
				sipCheckBox.setVisibility(View.INVISIBLE);
			} else {
				sipCheckBox.setOnCheckedChangeListener(this);
			}
			// A new transaction has nothing to delete.
			deleteButton.setVisibility(View.INVISIBLE);
		} else {
			int txId = bundle.getInt(TX_ID_PARAM);
			transaction = db.getTxForTxId(txId);
			// An existing transaction is edited without SIP rows.
			sipCheckBox.setVisibility(View.INVISIBLE);
		}
		setTitle(transaction.getSchemeName());
		// getRowModels returns an ArrayList, which the adapter uses as its backing list, so
		// adapter.add can append SIP rows later.
		ArrayAdapter<RowModel> adapter = new ArrayAdapter<RowModel>(this, R.layout.edit_transaction_row,
				R.id.edit_transaction_field_label, getRowModels()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates or reuses the row and sets the label from toString; the
				// tag keeps the ViewHolder for reused views.
				View view = super.getView(position, convertView, parent);
				ViewHolder vh = (ViewHolder) view.getTag();
				if (vh == null) {
					vh = new ViewHolder(view);
					view.setTag(vh);
				}
				RowModel rowModel = getRowModel(position);
				vh.fieldDesc.setText(rowModel.getFieldDesc());
				vh.fieldValue.setText(rowModel.getFieldValueFormatted());
				return view;
			}
		};
		setListAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		// Closes the progress dialog of a lookup still running, and the flag is set before super
		// so the lookup's completion sees it.
		if (updateNavTask != null) {
			updateNavTask.dismissProgressDialog();
		}
		activityDestroyed = true;
		super.onDestroy();
	}

	private boolean isEditingStock() {
		return Portfolio.isStock(transaction.getType());
	}

	private RowModel getRowModel(int posn) {
		return getListArrayAdapter().getItem(posn);
	}

	@SuppressWarnings("unchecked")
	private ArrayAdapter<RowModel> getListArrayAdapter() {
		return (ArrayAdapter<RowModel>) getListAdapter();
	}

	private void updateListView() {
		getListArrayAdapter().notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A fresh handler is created on each tap, and raw types let this one call site serve rows
		// of every value type.
		@SuppressWarnings("rawtypes")
		RowModel rowModel = getRowModel(position);
		@SuppressWarnings("unchecked")
		EditHandler<Object> editHandler = rowModel.getEditHandler();
		editHandler.onEdit(rowModel.getFieldValue(), rowModel);
	}

	@Override
	public void onClick(View view) {
		if (view == saveButton) {
			handleEditTransaction();
		} else if (view == deleteButton) {
			handleDeleteTransaction();
		}
	}

	/**
	 * Reachable only in edit mode, because the delete button is hidden when adding. The count of
	 * transactions left comes from the database and goes back to the caller.
	 */
	private void handleDeleteTransaction() {
		Database db = Database.instance(this);
		int numTxLeft = db.deleteTxForTxId(transaction.getId());
		db.notifyBackupManager();
		Intent intent = new Intent();
		intent.putExtra(REQUIRES_UPDATE_RETURN_PARAM, false);
		intent.putExtra(TX_DELETED_RETURN_PARAM, true);
		intent.putExtra(NUM_TX_LEFT_RETURN_PARAM, numTxLeft);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Each group counts as entered once any of its four fields is set, and then all four must be
	 * set. For example, a date and NAV with no amount fails. Both groups may be entered, and then
	 * both are saved.
	 */
	private void handleEditTransaction() {
		boolean isLumpSum = false;
		if (transaction.getDate() != null || transaction.getNav() != null || transaction.getAmount() != null
				|| transaction.getUnits() != null) {
			isLumpSum = true;
			if (transaction.getDate() == null || transaction.getNav() == null || transaction.getAmount() == null
					|| transaction.getUnits() == null) {
				showInvalidInputDialog(isEditingStock() ? "You must enter all fields"
						: "For lump sum transactions, Date, NAV, Amount and Units are mandatory");
				return;
			}
		}
		boolean isSip = false;
		if (transaction.getSipAmount() != null || transaction.getSipStartDate() != null
				|| transaction.getFrequency() != null || transaction.getNumCheques() != null) {
			isSip = true;
			if (transaction.getSipAmount() == null || transaction.getSipStartDate() == null
					|| transaction.getFrequency() == null || transaction.getNumCheques() == null) {
				showInvalidInputDialog("For SIP transactions, SIP Amount, SIP Start Date, Frequency and Number of Cheques are mandatory");
				return;
			}
		}
		// Rejects a form where neither group has any field set.
		if (!(isLumpSum || isSip)){
			showInvalidInputDialog(isEditingStock() ? "You must enter all fields"
					: "You must enter either a lump sum or SIP transaction");
			return;
		}
		boolean requiresUpdate = false;
		Database db = Database.instance(this);
		// In add mode the database decides requiresUpdate; in edit mode it stays false unless SIP
		// rows are also created.
		if (isLumpSum) {
			if (addMode) {
				requiresUpdate = db.createTxForScheme(transaction.getSchemeId(), transaction.getAmount(),
						transaction.getNav(), transaction.getDate(), transaction.getSchemeName(),
						transaction.getType());
			} else {
				db.updateTxForTxId(transaction.getId(), transaction.getAmount(), transaction.getNav(),
						transaction.getDate());
			}
		}
		if (isSip) {
			// Creates one transaction per cheque with no NAV, dated by the frequency from the
			// start date and index. For example, 3 cheques gives indexes 0, 1 and 2.
			for (int i = 0; i < transaction.getNumCheques(); i++) {
				Date txDate = transaction.getFrequency().getTransactionDate(transaction.getSipStartDate(), i);
				db.createTxForScheme(transaction.getSchemeId(), transaction.getSipAmount(), null, txDate,
						transaction.getSchemeName(), transaction.getType());
			}
			// Any SIP entry forces the caller to update.
			requiresUpdate = true;
		}
		// Called after every write, as in the delete path, before the result is set.
		db.notifyBackupManager();
		Intent intent = new Intent();
		intent.putExtra(REQUIRES_UPDATE_RETURN_PARAM, requiresUpdate);
		intent.putExtra(TX_DELETED_RETURN_PARAM, false);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The box is hidden once ticked, so the four SIP rows are added at most once and cannot be
		// removed.
		if (isChecked) {
			sipCheckBox.setVisibility(View.INVISIBLE);
			ArrayAdapter<RowModel> adapter = getListArrayAdapter();
			adapter.add(getSipAmountRowModel());
			adapter.add(getSipStartDateRowModel());
			adapter.add(getSipFrequencyRowModel());
			adapter.add(getSipNumChequesRowModel());
		}
	}

	/**
	 * Stocks list Shares before Amount; funds list Amount before Units.
	 */
	private List<RowModel> getRowModels() {
		List<RowModel> rowModels = new ArrayList<RowModel>();
		rowModels.add(getDateRowModel());
		rowModels.add(getNavRowModel());
		if (isEditingStock()) {
			rowModels.add(getUnitsRowModel());
			rowModels.add(getAmountRowModel());
		} else {
			rowModels.add(getAmountRowModel());
			rowModels.add(getUnitsRowModel());
		}
		return rowModels;
	}

	private RowModel<Date> getDateRowModel() {
		return new RowModel<Date>("Date", "Tap to enter the date of purchase") {
			public Date getFieldValue() {
				return transaction.getDate();
			}

			@Override
			public String formatFieldValue(Date value) {
				return DateFormat.getDateInstance().format(value);
			}

			@Override
			public EditHandler<Date> getEditHandler() {
				return new EditDateHandler() {
					@Override
					public void onSave(Date newValue) {
						// On first entry the stored date is null and equals returns false, so the
						// first pick always counts as a change. Re-picking the same date does
						// nothing, which also avoids a repeat NAV lookup.
						if (!newValue.equals(transaction.getDate())) {
							transaction.setDate(newValue);
							updateListView();
							// Only funds look up a NAV for the new date; stock prices are typed
							// in.
							if (!isEditingStock()) {
								updateNavTask = new UpdateNavTask();
								updateNavTask.execute();
							}
						}
					}
				};
			}
		};
	}

	private RowModel<BigDecimal> getNavRowModel() {
		// The same field holds a share price for stocks and a NAV for funds.
		String fieldLabel = isEditingStock() ? "Price" : "NAV";
		String fieldDesc = isEditingStock() ? "Enter share price at purchase" : "Enter NAV at purchase";
		return new RowModel<BigDecimal>(fieldLabel, fieldDesc) {
			public BigDecimal getFieldValue() {
				return transaction.getNav();
			}

			@Override
			public String formatFieldValue(BigDecimal value) {
				return Utils.formatDecimal(value);
			}

			@Override
			public EditHandler<BigDecimal> getEditHandler() {
				return new EditDecimalHandler() {
					@Override
					public void onSave(BigDecimal newValue) {
						transaction.setNav(newValue);
						updateListView();
					}
				};
			}
		};
	}

	private RowModel<BigDecimal> getAmountRowModel() {
		return new RowModel<BigDecimal>("Amount", "Enter total amount") {
			public BigDecimal getFieldValue() {
				return transaction.getAmount();
			}

			@Override
			public String formatFieldValue(BigDecimal value) {
				// Amount is shown as currency, while NAV and units use plain decimal formatting.
				return Utils.formatCurrency(value);
			}

			@Override
			public EditHandler<BigDecimal> getEditHandler() {
				return new EditDecimalHandler() {
					@Override
					public void onSave(BigDecimal newValue) {
						transaction.setAmount(newValue);
						updateListView();
					}
				};
			}
		};
	}

	private RowModel<BigDecimal> getUnitsRowModel() {
		// The same field counts shares for stocks and units for funds.
		String fieldLabel = isEditingStock() ? "Shares" : "Units";
		String fieldDesc = isEditingStock() ? "Enter number of shares" : "Enter total units purchased";
		return new RowModel<BigDecimal>(fieldLabel, fieldDesc) {
			public BigDecimal getFieldValue() {
				return transaction.getUnits();
			}

			@Override
			public String formatFieldValue(BigDecimal value) {
				return Utils.formatDecimal(value);
			}

			@Override
			public EditHandler<BigDecimal> getEditHandler() {
				return new EditDecimalHandler() {
					@Override
					public void onSave(BigDecimal newValue) {
						transaction.setUnits(newValue);
						updateListView();
					}
				};
			}
		};
	}

	private RowModel<BigDecimal> getSipAmountRowModel() {
		return new RowModel<BigDecimal>("SIP Amount", "Enter SIP amount") {
			public BigDecimal getFieldValue() {
				return transaction.getSipAmount();
			}

			@Override
			public String formatFieldValue(BigDecimal value) {
				return Utils.formatCurrency(value);
			}

			@Override
			public EditHandler<BigDecimal> getEditHandler() {
				return new EditDecimalHandler() {
					@Override
					public void onSave(BigDecimal newValue) {
						transaction.setSipAmount(newValue);
						updateListView();
					}
				};
			}
		};
	}

	private RowModel<Date> getSipStartDateRowModel() {
		return new RowModel<Date>("SIP Start Date", "Enter SIP start date") {
			public Date getFieldValue() {
				return transaction.getSipStartDate();
			}

			@Override
			public String formatFieldValue(Date value) {
				// Start dates skip the NAV lookup that the lump sum date triggers.
				return DateFormat.getDateInstance().format(value);
			}

			@Override
			public EditHandler<Date> getEditHandler() {
				return new EditDateHandler() {
					@Override
					public void onSave(Date newValue) {
						transaction.setSipStartDate(newValue);
						updateListView();
					}
				};
			}
		};
	}

	private RowModel<SipFrequency> getSipFrequencyRowModel() {
		return new RowModel<SipFrequency>("Frequency", "Enter frequency") {
			public SipFrequency getFieldValue() {
				return transaction.getFrequency();
			}

			@Override
			public String formatFieldValue(SipFrequency value) {
				// Shown by constant name, the same text the selection dialog lists.
				return value.name();
			}

			@Override
			public EditHandler<SipFrequency> getEditHandler() {
				return new SelectSipFrequencyHandler() {
					@Override
					public void onSave(SipFrequency newValue) {
						transaction.setFrequency(newValue);
						updateListView();
					}
				};
			}
		};
	}

	private RowModel<Integer> getSipNumChequesRowModel() {
		return new RowModel<Integer>("Num of Cheques", "Enter number of cheques") {
			public Integer getFieldValue() {
				return transaction.getNumCheques();
			}

			@Override
			public String formatFieldValue(Integer value) {
				return value.toString();
			}

			@Override
			public EditHandler<Integer> getEditHandler() {
				return new EditIntegerHandler() {
					@Override
					public void onSave(Integer newValue) {
						transaction.setNumCheques(newValue);
						updateListView();
					}
				};
			}
		};
	}

	/**
	 * Shows a message with a single OK button that just closes the dialog; no field changes.
	 */
	private void showInvalidInputDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Invalid input").setMessage(message).setNeutralButton("OK", null).show();
	}

	/**
	 * Fetches the NAV for the scheme and the transaction's current date in the background; on
	 * success it copies the returned date and NAV into the transaction.
	 */
	class UpdateNavTask extends BaseAsyncTask {
		private NavResult navResult;

		public UpdateNavTask() {
			super(EditTransactionView.this);
		}

		@Override
		public String getErrorMessage() {
			// Reads the transaction date, which the date row's onSave set before starting this
			// task.
			String date = DateFormat.getDateInstance().format(transaction.getDate());
			return "Failed to get NAV for " + date + ". Please enter it manually.";
		}

		@Override
		protected boolean doWork() throws Exception {
			navResult = UrlLoader.getNav(transaction.getSchemeId(), transaction.getDate());
			// A null result counts as failure.
			return navResult != null;
		}

		@Override
		protected final void onPostExecute(String errorMessage) {
			// Cleared first so onDestroy never touches a finished task; returning before
			// super.onPostExecute keeps the completion path away from a destroyed activity.
			updateNavTask = null;
			if (activityDestroyed) {
				return;
			}
			super.onPostExecute(errorMessage);
		}

		@Override
		protected void onSuccess() {
			// The stored date takes the value returned with the NAV, so the date shown may change
			// from the one picked.
			transaction.setDate(navResult.getDate());
			transaction.setNav(navResult.getNav());
			updateListView();
		}

	}

}
