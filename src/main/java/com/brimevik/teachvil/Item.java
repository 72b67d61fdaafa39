package com.brimevik.teachvil;

import android.util.Log;

import java.util.ArrayList;

/**
 * One entry in the lesson list: either a lesson or a category header (is_category), plus playback
 * state over steps and frames.
 */
public class Item {
    // Наименование элемента архива
    private String name;
    // Описание элемента архива
    private String description;

    private String slug;

    private String youtube_identifier;

    private String level;


    private int sort_order;

    // URL иконки для списка архива
    private String icon_url;

    // Идентификатор элемента архива в базе данных
    private int id;
    // Идентификатор элемента архива в приложении
    private int ident;
    // Является ли данный элемент архива "Бонус"
    private Boolean is_base = false;
    // Является ли данный элемент архива категорией
    private Boolean is_category = false;

    /**
     * Links a lesson to the ident of its category header; it is 0 for categories and unset items.
     */
    private int category_ident;

    // Шаги
    private ArrayList<Step> steps = new ArrayList<>();

    // Указатель на текущий шаг
    private int currentStep = 0;

    // Указатель на текущий кадр
    private int currentFrame = 0;

    // Количество шагов
    private int steps_count;

    // средний интервал анимации
    private int animation_interval = 500;

    // Расширение файла
    private String file_extension = ".png";

    // Скачан ли урок (или бонус)
    private boolean isLoaded = false;

    // Уникальная часть пути к картинке
    private String image_url;


    Item() {
    }


    /**
     * For categories, description holds the short text; for lessons, the constructor receives
     * steps_count as a string here, and the steps_count field is left unset.
     */
    Item(String name, String description, int id, int ident, String slug, String icon_url) {
        this.name = name;
        this.description = description;
        this.id = id;
        this.ident = ident;
        this.slug = slug;
        this.icon_url = icon_url;
    }

    public String getYoutube_identifier() {
        return youtube_identifier;
    }

    public void setYoutube_identifier(String youtube_identifier) {
        this.youtube_identifier = youtube_identifier;
    }

    /**
     * Устанавливаем статус загрузки элемента архива
     *
     * @param isLoaded TRUE - скачан, FALSE - не скачан
     */
    public void setIsLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    /**
     * Возвращаем статус закачки элемента архива
     *
     * @return TRUE - лоакален, FALSE - не скачан
     */
    public boolean getIsLoaded() {
        return isLoaded;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public int getIdent() {
        return ident;
    }

    public void setIdent(int ident) {
        this.ident = ident;
    }

    public int getCategory_ident() {
        return category_ident;
    }

    public void setCategory_ident(int category_ident) {
        this.category_ident = category_ident;
    }

    public Boolean getIsBase() {
        return is_base;
    }

    public void setIsBase(Boolean is_base) {
        this.is_base = is_base;
    }

    public Boolean getIsCategory() {
        return is_category;
    }

    public void setIsCategory(Boolean is_category) {
        this.is_category = is_category;
    }

    public ArrayList<Step> getSteps() {
        return steps;
    }

    public int stepsCount()
    {
        return steps.size();
    }

    public boolean addStep(Step step)
    {
        return steps.add(step);
    }

    /**
     * Задаем средний интервал воспроисведения анимации
     *
     * @param interval Число в милисекундах
     */
    public void setAnimation_interval(int interval) {
        // Zero or negative values are ignored and the previous interval, 500 ms by default, is
        // kept.
        if (interval > 0)
            animation_interval = interval;
    }


    /**
     * Выводим средний интервал воспроисведения анимации
     *
     * @return Число в милисекундах
     */
    public int getAnimation_interval() {
        return animation_interval;
    }

    /**
     * Задаем часть пути к файлу без папки, проекта и расширения
     *
     * @param url Путь к файлу, начинающийся с номера шага
     */
    public void setImage_url(String url) {
        image_url = url;
    }


    /**
     * Возвращаем часть пути к файлу без папки, проекта и расширения
     *
     * @return Путь к файлу, начинающийся с номера шага
     */
    public String getImage_url() {
        return image_url;
    }

    /**
     * Задаем расширение файла
     *
     * @param extension Расширение файла
     */
    public void setFile_extension(String extension) {
        file_extension = extension;
    }

    /**
     * Возвращаем расширение файла
     *
     * @return Расширение файла
     */
    public String getFile_extension() {
        return file_extension;
    }

    /**
     * Возвращаем шаг анимации по индексу
     *
     * @param index Index in the array of steps
     * @return Step object or null
     */
    public Step getStep(int index) {
        // Negative index is not checked and throws; an index past the end gives null.
        if (index < steps.size())
            return steps.get(index);

        return null;
    }

    /**
     * Возвращаем количество кадров в текущем шаге
     *
     * @return Amount of frames
     */
    public int framesCount() {
        // Throws if the current step index has no step, e.g. when there are no steps.
        return getStep(getCurrentStep()).framesCount();
    }


    /**
     * Устанавливаем указатель шага
     *
     * @param index Index in the array of steps
     */
    public void setCurrentStep(int index) {
        currentStep = index;
    }

    /**
     * Возвращаем указатель шага
     *
     * @return Index value
     */
    public int getCurrentStep() {
        return currentStep;
    }


    /**
     * Устанавливаем указатель кадра
     *
     * @param index Index in the array of frames
     */
    public void setCurrentFrame(int index) {
        currentFrame = index;
    }

    /**
     * Возвращаем указатель кадра
     *
     * @return Index value
     */
    public int getCurrentFrame() {
        return currentFrame;
    }


    /**
     * Устанавливаем текущим следующий шаг
     */
    public void increaseStep() {
        // Wraps to step 0 after the last step; with 3 steps: 0→1→2→0.
        if (currentStep + 1 < stepsCount())
            setCurrentStep(currentStep + 1);
        else
            setCurrentStep(0);
    }


    /**
     * Возвращаем на шаг назад
     */
    public void decreaseStep() {
        // Stops at 0 and does not wrap, unlike increaseStep.
        if (currentStep > 0)
            setCurrentStep(currentStep - 1);
    }


    /**
     * Устанавливаем текущим следующий кадр
     */
    public void increaseFrame() {
        // The frame index is not reset here or on step change; callers reset it with
        // setCurrentFrame.
        setCurrentFrame(currentFrame + 1);
    }


    /**
     * Проверяем наличие текущего кадра в текущем шаге
     *
     * @return TRUE - если текущий кадр есть, иначе - FALSE
     */
    public boolean hasCurrentFrame() {
        Step step = getStep(getCurrentStep());

        return currentFrame < step.framesCount();
    }

    /**
     * Возвращаем объект текущего кадра
     *
     * @return Frame object
     */
    public Frame getCurrentFrameObject() {
        Step step = getStep(getCurrentStep());
        // The current frame is read first and the counter then moves on, so a loop over
        // hasCurrentFrame starts at frame 0 and stops after the last one.
        Frame frame = step.getFrame(getCurrentFrame());
        increaseFrame();

        return frame;
    }

    /**
     * Возвращаем объект текущего шага
     *
     * @return Step object
     */
    public Step getCurrentStepObject() {

        return getStep(getCurrentStep());
    }


    /**
     * Возвращаем имя текущего файла
     *
     * @return File name
     */
    public String getCurrentFrameFileName() {
        Step step = getStep(getCurrentStep());
        Frame frame = step.getFrame(getCurrentFrame());
        Log.e("///// FILE NAME", frame.getImage_url());
        // idx > 0 skips a leading dot and a missing dot, and then ".png" is used; "a/b.jpg" gives
        // ".jpg".
        int idx = frame.getImage_url().lastIndexOf(".");
        String ext = ".png";
        if (idx > 0)
            ext = frame.getImage_url().substring(idx);
        Log.e("EXT", ext);
        // Example: ident 12, step number 3, sort order 2, ext ".png" gives "i_12_3_2.png".
        return "i_" + String.valueOf(ident) + "_" + String.valueOf(step.getStep_number()) + "_" + String.valueOf(frame.getSort_order()) + ext;
    }

    /**
     * Возвращаем имя текущего файла без расширения
     *
     * @return File name without extension
     */
    public String getCurrentFrameFileNameWithoutExtension() {
        Step step = getStep(getCurrentStep());
        Frame frame = step.getFrame(getCurrentFrame());
        // Same name as getCurrentFrameFileName without the extension, so the two must change
        // together.
        return "i_" + String.valueOf(ident) + "_" + String.valueOf(step.getStep_number()) + "_" + String.valueOf(frame.getSort_order());
    }

    /**
     * Проверяем, есть ли следующий шаг
     *
     * @return TRUE - если следующий шаг есть, иначе - FALSE
     */
    public boolean hasNextStep() {
        // With 0 steps this is 0 < -1, so false.
        return currentStep < stepsCount() - 1;
    }

}
