/*
 * Shows a two-field shopping calculator with its own on-screen keypad. onCreateView picks labels
 * and a keypad tag from mode, wires click listeners on both fields and the keypad grid, builds the
 * key list and binds KeypadAdapter. Tapping a field sets focusedField. Keypad taps then append or
 * delete characters in that field through normalizeNumber, and updateResult reads both fields and
 * the keypad tag to multiply or divide and show the rounded result. The keys list, focusedField
 * and currentText are shared by all listeners, and the adapter redraws from keys after each digit
 * press to highlight the last key pressed.
 */
package app.calc.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.common.util.helpers.AppUtils;

import com.example.oldmanphone.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CalcFragment extends Fragment {
    /**
     * Set in onCreateView. The first two hold the typed operands and are written by the keypad
     * handlers; the third shows updateResult's output.
     */
    public TextView firstInput, secondInput, resultView;
    /**
     * Key definitions in grid order; getView and both item listeners index into it by position.
     */
    public ArrayList<KeyItem> keys = new ArrayList<KeyItem>();
    public KeypadAdapter adapter;
    /**
     * Expected to be "money", "price" or "number" before onCreateView, where it chooses the labels
     * and the keypad tag.
     */
    public String mode="";
    public int focusedField=-1;	// -1:未选择输入框
    /**
     * Scratch copy of the focused field's text, shared by the click handlers; each handler reloads
     * it from the field before editing.
     */
    public String currentText="";
    /**
     * Indexed 0 unit price, 1 weight or quantity, 2 total price; onCreateView arranges them per
     * mode so the third label names the computed value.
     */
    public String labels[]={"单价", "重/数量", "总价"};
    /**
     * Replaced with a new Handler on each over-length key press and used only to post the 500 ms
     * border reset.
     */
    public Handler handler=null;

    /**
     * Caches the label and icon of one recycled grid cell, stored as the view's tag so getView
     * skips repeated findViewById lookups.
     */
    public static class ItemHolder {
        public TextView    label;
        public ImageView   icon;
    }

    public class KeyItem {
        public int    type = 1;	// 1:number, 2:clear
        public String text;
        /**
         * 1 marks the digit key pressed last, which is drawn in dark red; the click handler resets
         * all keys before setting one, so at most one is set.
         */
        public int    selected = 0;
    }

    /**
     * Renders keys as a grid; each cell reads its KeyItem by position from the fragment's keys
     * list.
     */
    public class KeypadAdapter extends BaseAdapter {

        public LayoutInflater inflater;

        public KeypadAdapter() {
            // Needs the fragment attached to an activity, which holds when the adapter is built
            // from onCreateView.
            inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the KeyItem; the listeners read keys directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder itemHolder = null;
            if (convertView == null) {
                itemHolder = new ItemHolder();
                convertView = inflater.inflate(R.layout.activity_number_item,
                        null);
                itemHolder.label = convertView
                        .findViewById(R.id.button1);
                itemHolder.icon = convertView
                        .findViewById(R.id.imageView1);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }
            // Both branches set the visibility of label and icon, because a recycled cell may have
            // shown the other key type before.
            switch (keys.get(position).type) {
                case 1: {
                    itemHolder.label.setText(keys.get(position).text);
                    itemHolder.icon.setVisibility(View.GONE);
                    itemHolder.label.setVisibility(View.VISIBLE);

                    itemHolder.label.setTextColor(getResources().getColor(
                            keys.get(position).selected == 0 ? R.color.black
                                    : R.color.darkred));
                    break;
                }
                case 2: {
                    itemHolder.icon.setVisibility(View.VISIBLE);
                    itemHolder.label.setVisibility(View.GONE);
                    break;
                }
            }
            return convertView;
        }

    }

    //将输入的字符串转化成相应的格式
    public static String normalizeNumber(CalcFragment fragment, String text){
        // Expects non-empty text, since substring(0, 1) throws on empty; the click handler calls
        // it only after appending a key. A leading "." gains a "0", so "." becomes "0.". A leading
        // "0" followed by anything but "." is dropped, so "05" becomes "5" while "0." stays. One
        // removal suffices because each call follows a single appended key.
        String result=text;
        if(result.substring(0, 1).equals(".")){
            result = AppUtils.concat("0", result);
        }else if(result.substring(0, 1).equals("0") && //如果第一个字符是'0',那么..
                text.length()>1 && //并且输入的所有字符串的长度超过1
                !result.substring(1, 2).equals(".")) { //输入的字符串的第二个字符不等于'.'字符

            //移除首个字符
            result = result.substring(1, result.length());
        }
        return result;
    }

    //更新计算结果
    public static void updateResult(CalcFragment fragment){
        // Cleared first so every early return below leaves the result blank instead of showing a
        // stale value.
        fragment.resultView.setText("");

        //如果输入框有任意一个为空,不执行计算
        if(fragment.firstInput.getText().toString().isEmpty()||fragment.secondInput.getText().toString().isEmpty()){return;}

        // Parsed as double, so cents survive. Input is capped at 7 characters. "5." parses as 5.
        double first = Double.parseDouble(fragment.firstInput.getText().toString());	//文本转换成浮点数
        double second = Double.parseDouble(fragment.secondInput.getText().toString());

        double result;	// 结果
        //选择功能
        if(fragment.keypad.getTag().toString().equals("0")){
            // Tag "0" (money mode) multiplies: unit price times quantity gives the total.
            result=first*second;	// 乘法
        }else{
            // Tags "1" and "2" divide the total by the second field; a zero divisor returns with
            // the result left blank.
            if(second == 0.0f){ return; }
            result=first/second;	// 除法
        }
        // BigDecimal.valueOf goes through Double.toString, so 2.675 rounds to 2.68 with HALF_UP,
        // and 10 / 3 = 3.3333333333333335 rounds to 3.33.
        BigDecimal decimal = BigDecimal.valueOf(result);
        //保留两位小数
        double rounded = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        //格式化显示
        DecimalFormat df = new DecimalFormat("#,##0.00");
        // The pattern groups thousands and always shows two decimals: 1234567 * 1234567 formats as
        // "1,524,155,677,489.00".
        String formatted = df.format(rounded);
        // Quantity mode (tag "2") gets no currency suffix; the other modes append 元.
        fragment.resultView.setText(AppUtils.toBuilder(formatted).append(fragment.keypad.getTag().toString().equals("2")?"":"元").toString());
        // The size check counts the formatted number without the suffix: "123,456.00" (10
        // characters) keeps 38, while "1,234,567.00" (12) drops to 30.
        fragment.resultView.setTextSize(formatted.length()>10?30f:38f);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public CalcFragment(){
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_itemframe, container, false);
        keypad = rootView.findViewById(R.id.gridView1);

        TextView textView1=rootView.findViewById(R.id.textView1);
        TextView textView2=rootView.findViewById(R.id.textView2);
        TextView textView3=rootView.findViewById(R.id.textView3);
        // Money mode computes unit price × quantity = total; price mode computes total ÷ quantity
        // = unit price; number mode computes total ÷ unit price = quantity.
        if(mode.equals("money")){	//买卖计算
            textView1.setText(labels[0]);
            textView2.setText(labels[1]);
            textView3.setText(labels[2]+"=");
            // The tag string carries the mode to updateResult, which compares it with "0" and "2".
            keypad.setTag("0");
        }else if(mode.equals("price")){	//求单价
            textView1.setText(labels[2]);
            textView2.setText(labels[1]);
            textView3.setText(labels[0]+"=");
            keypad.setTag("1");
        }else if(mode.equals("number")){	//求数量
            textView1.setText(labels[2]);
            textView2.setText(labels[0]);
            textView3.setText(labels[1]+"=");
            keypad.setTag("2");
        }

        firstInput  = rootView.findViewById(R.id.editText1);
        secondInput = rootView.findViewById(R.id.editText2);
        resultView  = rootView.findViewById(R.id.editText3);

        // Starting empty keeps updateResult from computing until both fields are filled.
        firstInput.setText("");
        secondInput.setText("");
        resultView.setText("");

        firstInput.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The focused field gets the line background and the other gets line_botton;
                // focusedField then routes keypad input here.
                firstInput.setBackgroundResource(R.drawable.line);
                secondInput.setBackgroundResource(R.drawable.line_botton);
                focusedField=0;
            }});

        secondInput.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                firstInput.setBackgroundResource(R.drawable.line_botton);
                secondInput.setBackgroundResource(R.drawable.line);
                focusedField=1;
            }});

        // A transparent selector hides the grid's default press highlight; the selected flag in
        // keys gives the feedback instead.
        keypad.setSelector(new ColorDrawable(0));

        keypad.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
                KeyItem key = keys.get(position);
                TextView focusText;
                // Only the clear key reacts to a long press: it empties the whole focused field
                // and the result, and with no field focused it does nothing.
                switch(key.type){
                    case 2:{
                        switch(focusedField){
                            case 0:{
                                focusText = firstInput;
                                focusText.setText("");
                                resultView.setText("");
                                break;
                            }
                            case 1:{
                                focusText = secondInput;
                                focusText.setText("");
                                resultView.setText("");
                                break;
                            }
                            default:{return false;}
                        }
                        // Re-applies the focus border to the field just cleared.
                        focusText.setBackgroundResource(R.drawable.line);	//边框
                        break;
                    }
                    default:
                }
                // Returns false, so the long press is not reported as consumed.
                return false;
            }
        });

        keypad.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                KeyItem key = keys.get(position);
                switch(key.type){
                    //点击数字键
                    case 1:{
                        // A digit typed before any field was tapped goes to the first field, which
                        // is given the focus border.
                        if(focusedField==-1){ focusedField=0;firstInput.setBackgroundResource(R.drawable.line); }
                        TextView focusText;

                        switch(focusedField) {
                            case 0: {
                                focusText = firstInput;
                                currentText = focusText.getText().toString();	//获取输入框的内容
                                // A second "." is ignored, so "12." stays as it is.
                                if (keys.get(position).text.equals(".") && currentText.indexOf(".") >= 0) {
                                    return;//判断是否出现多个.
                                }
                                //设置显示的数字的长度
                                if (currentText.length() >= 7) {
                                    // A full field of 7 characters rejects the key and flashes a
                                    // red border for 500 ms.
                                    firstInput.setBackgroundResource(R.drawable.line_red);
                                    handler = new Handler();
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.removeCallbacks(this);
                                            // Restores the border only if this field still has
                                            // focus; otherwise the other field's click handler has
                                            // already set line_botton here.
                                            if (focusedField == 0) {
                                                firstInput.setBackgroundResource(R.drawable.line);
                                            }
                                        }
                                    };
                                    handler.postDelayed(runnable, 500);
                                    return;
                                } else {
                                    // Appends and then normalizes: "0" plus "5" gives "05", which
                                    // is stored as "5", and "." on an empty field gives "0.".
                                    currentText = currentText + keys.get(position).text;
                                    currentText = normalizeNumber(CalcFragment.this, currentText);
                                }
                                // 实时显示
                                focusText = firstInput;
                                break;
                            }

                            // Same steps as the first field, applied to the second field and its
                            // own red-border flash.
                            case 1: {
                                focusText = secondInput;
                                currentText = focusText.getText().toString();
                                if (keys.get(position).text.equals(".") && currentText.indexOf(".") >= 0) {
                                    return;
                                }

                                if (currentText.length() >= 7) {
                                    secondInput.setBackgroundResource(R.drawable.line_red);
                                    handler = new Handler();
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.removeCallbacks(this);
                                            if (focusedField == 1) {
                                                secondInput.setBackgroundResource(R.drawable.line);
                                            }
                                        }
                                    };
                                    handler.postDelayed(runnable, 500);
                                    return;
                                } else {
                                    currentText = currentText + keys.get(position).text;
                                    currentText = normalizeNumber(CalcFragment.this, currentText);
                                }
                                // 实时显示
                                focusText = secondInput;
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                        focusText.setText(currentText); //设置文本

                        // Appending "." does not change the parsed value ("5." is 5), so the
                        // recalculation is skipped.
                        if(!keys.get(position).text.equals(".")){
                            updateResult(CalcFragment.this);
                        }

                        // Clears every highlight so only the key just pressed stays selected;
                        // notifyDataSetChanged then redraws the grid.
                        int i = 0;
                        while (i < keys.size() ) {
                            keys.get(i).selected = 0;
                            i++;
                        }

                        keys.get(position).selected = 1;
                        CalcFragment.this.adapter.notifyDataSetChanged();
                        break;
                    }
                    //删除按键
                    case 2:{
                        TextView focusText;
                        switch(focusedField){
                            case 0:{
                                focusText = firstInput;
                                currentText = focusText.getText().toString();
                                // Deleting from an empty field does nothing; otherwise the last
                                // character goes, so "12.5" becomes "12.".
                                if(currentText.length()==0){return;}
                                if(currentText.length()==1){
                                    firstInput.setText("");
                                }else{
                                    //移除最后一个字符
                                    currentText = currentText.substring(0, currentText.length()-1);
                                    firstInput.setText(currentText);
                                }
                                break;
                            }
                            case 1:{
                                focusText = secondInput;
                                currentText = focusText.getText().toString();
                                if(currentText.length()==0){return;}
                                if(currentText.length()==1){
                                    secondInput.setText("");
                                }else{
                                    currentText = currentText.substring(0, currentText.length()-1);
                                    secondInput.setText(currentText);
                                }
                                break;
                            }
                            // With no field focused, the delete key does nothing.
                            default:{return;}
                        }
                        // Recalculates, which blanks the result once a field has been emptied.
                        updateResult(CalcFragment.this);
                        break;
                    }
                    default:
                }
            }
        });

        KeyItem k1 = new KeyItem();
        // Clearing first keeps keys from growing each time the view is created.
        keys.clear();
        // Each line fills in the item returned by AppUtils.newKeyAfter, passing this fragment
        // along. The grid shows 1 to 9, then 0 and ".", with the clear key last.
        k1.type=1;k1.text="1";k1 = AppUtils.newKeyAfter(keys, k1,this);
        k1.type=1;k1.text="2";k1 = AppUtils.newKeyAfter(keys, k1,this);
        k1.type=1;k1.text="3";k1 = AppUtils.newKeyAfter(keys, k1,this);
        k1.type=1;k1.text="4";k1 = AppUtils.newKeyAfter(keys, k1,this);
        k1.type=1;k1.text="5";k1 = AppUtils.newKeyAfter(keys, k1,this);
        k1.type=1;k1.text="6";k1 = AppUtils.newKeyAfter(keys, k1,this);
        k1.type=1;k1.text="7";k1 = AppUtils.newKeyAfter(keys, k1,this);
        k1.type=1;k1.text="8";k1 = AppUtils.newKeyAfter(keys, k1,this);
        k1.type=1;k1.text="9";k1 = AppUtils.newKeyAfter(keys, k1,this);
        k1.type=1;k1.text="0";k1 = AppUtils.newKeyAfter(keys, k1,this);
        k1.type=1;k1.text=".";k1 = AppUtils.newKeyAfter(keys, k1,this);
        // Type 2 makes getView show the icon and makes the click handlers delete characters.
        k1.type=2;k1.text="clear";keys.add(k1);

        // Kept in a field because the digit click handler calls notifyDataSetChanged on it.
        adapter = new KeypadAdapter();
        keypad.setAdapter(adapter);
        return rootView;
    }
    /**
     * Assigned in onCreateView. Its tag holds the mode code that updateResult reads, so
     * updateResult needs the view to exist.
     */
    public GridView keypad;
}
