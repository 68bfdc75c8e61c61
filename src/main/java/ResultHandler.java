/**
 * Callback used to process results.<br>
 * 处理结果的回调接口。
 */
public interface ResultHandler {
    /**
     * Processes the input.
     * 对指定的输入信息进行处理。
     * 
     * @param tokenizer the input represented by a <code>CsvTokenizer</code> instance <br>
     *              使用CsvTokenizer实例表示的输入数据
     * 
     * @param parser the parser used to parse the result <br>
     *              用来解析结果的解析器
     * 
     * @throws ParseException if the input is in an invalid format <br>
     *              当输入是无效格式时抛出此异常
     */
    void handle(CsvTokenizer tokenizer, ProfileParser parser) throws ParseException;
}
